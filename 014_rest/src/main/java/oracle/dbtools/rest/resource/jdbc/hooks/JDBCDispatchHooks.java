/*
 * Evaluates a module's pre-hook expression on the injected connection before a handler runs,
 * letting every request through when the hook is missing or blank.
 */
package oracle.dbtools.rest.resource.jdbc.hooks;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;

import oracle.dbtools.http.errors.ForbiddenException;
import oracle.dbtools.http.errors.jdbc.JDBCServletResponseExceptions;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Runs a REST module's pre-hook, a database function returning a boolean, before its handler: a
 * false answer refuses the request.
 */
@Provides
public class JDBCDispatchHooks {
    private final Connection conn;

    @Inject
    public JDBCDispatchHooks(@Named("ords") Connection conn) {
        this.conn = conn;
    }

    public void preHook(String hook) {
        if (hook == null || hook.isBlank()) {
            return;
        }
        // The hook text becomes the condition of a CASE, which turns true into 1 and false or null
        // into 0 so the answer comes back as an INTEGER out parameter; anything but 1 is refused.
        try (CallableStatement call = conn.prepareCall("begin ? := case when " + hook + " then 1 else 0 end; end;")) {
            call.registerOutParameter(1, Types.INTEGER);
            call.execute();
            if (call.getInt(1) != 1) {
                throw new ForbiddenException();
            }
        } catch (SQLException e) {
            throw JDBCServletResponseExceptions.handle(e);
        }
    }
}
