/*
 * Runs select user from dual on the injected Connection and prints the one value as the body; any
 * SQLException reaches the container as an IOException.
 */
package oracle.dbtools.entrypoint;

import jakarta.inject.Inject;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;

/**
 * The tests' servlet that takes its request's connection and answers with the database user.
 */
@Provides
@Dispatches(@PathTemplate("/_test/db"))
public class DatabaseServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;

    /**
     * Transient because HttpServlet is Serializable, while a JDBC Connection is not something to
     * serialize with it.
     */
    private final transient Connection connection;

    @Inject
    public DatabaseServlet(Connection connection) {
        this.connection = connection;
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Only the statement and result set are closed here; the connection is injected and stays
        // open.
        try (Statement statement = connection.createStatement();
                ResultSet rs = statement.executeQuery("select user from dual")) {
            // The query always yields exactly one row, so the result of next() is not checked.
            rs.next();
            response.getWriter().print(rs.getString(1));
        } catch (SQLException e) {
            throw new IOException(e);
        }
    }
}
