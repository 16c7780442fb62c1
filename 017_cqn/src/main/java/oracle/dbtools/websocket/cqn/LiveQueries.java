/*
 * Shares one registered listener among all sessions that send the same message for the same
 * project. follow checks the message and looks up the listener map. On a miss it translates the
 * payload to SQL on a borrowed connection and registers that SQL through CQNPullRegistration. In
 * every case it then subscribes the session to the listener's broadcast. The callback handed to
 * registerQuery drops the map entry and unregisters the query. follow and leave both lock this
 * object, so a follow never interleaves with a leave.
 */
package oracle.dbtools.websocket.cqn;

import jakarta.inject.Inject;
import jakarta.json.JsonNumber;
import jakarta.json.JsonObject;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.websocket.Session;

import oracle.dbtools.baas.sqlexec.utils.ObjectQueryTranslator;
import oracle.dbtools.baas.sqlexec.utils.QueryPlan;
import oracle.dbtools.baas.sqlexec.utils.QueryRequestException;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.query.filtering.ClauseBuilder;

/**
 * The live queries that websocket sessions follow: one listener for each query of a project,
 * however many sessions follow it. A query is registered when its first session asks for it, and
 * unregistered when its last session closes.
 */
@Provides
@ApplicationScoped
class LiveQueries {
    private final CQNPullRegistration registration;
    private final ClauseBuilder filters;
    private final Log log;
    /**
     * Keyed by the project, a space and the message's whole JSON text. Two messages that differ in
     * any member, even only in queryId, therefore get separate listeners. Reached only inside the
     * synchronized follow or from the close callback.
     */
    private final Map<String, QueryListener> listeners = new HashMap<>();

    @Inject
    LiveQueries(CQNPullRegistration registration, ClauseBuilder filters, Log log) {
        this.registration = registration;
        this.filters = filters;
        this.log = log;
    }

    /**
     * Has the session follow the query of the client's message: the listener of the same message
     * on the same project if there is one, else a new registration of the SQL that the object query
     * of the message's payload runs. The SQL is registered as text, so a query that needs bind
     * values is refused, as is a message without a numeric {@code queryId}.
     *
     * @param project names the project and the pool that its connections come from
     */
    synchronized QueryListener follow(Session session, String project, Callable<Connection> connections,
            JsonObject message) throws Exception {
        // Checked before any connection is borrowed, so a bad message costs no translation. A
        // queryId sent as the string "3" is refused like a missing one.
        if (!(message.get("queryId") instanceof JsonNumber)) {
            throw new QueryRequestException(400, "Missing or invalid queryId");
        }
        // For example, project "default/p1" and message {"queryId":3,...} give the key "default/p1
        // {"queryId":3,...}".
        String key = project + ' ' + message;
        QueryListener listener = listeners.get(key);
        if (listener == null) {
            QueryPlan plan;
            // This connection serves only the translation and is closed before registering.
            // registerQuery gets the supplier and borrows its own connections.
            try (Connection connection = connections.call()) {
                plan = new ObjectQueryTranslator(connection, filters, log).translate(message.getJsonObject("payload"));
            }
            // A plan with bind values could not be reproduced from its SQL text alone. It is
            // refused before anything is registered, so the map is left unchanged.
            if (!plan.values().isEmpty()) {
                throw new QueryRequestException(400, "Live queries register SQL text only, and this qbe needs bind values"
                        + " ($query values, $asof, $limit, $offset)");
            }
            // The callback removes the key first, so a later follow of the same message registers
            // afresh. It then unregisters, and a failure there is only logged.
            listener = registration.registerQuery(connections, new QueryInfo(plan.sql(), message), closed -> {
                listeners.remove(key);
                try {
                    registration.unregisterQuery(connections, closed);
                } catch (SQLException e) {
                    log.warning(e);
                }
            });
            // Reached only if registerQuery returned. If it threw, the exception goes to the
            // caller and no entry is stored.
            listeners.put(key, listener);
        }
        // Runs for new and found listeners alike; this is how a second session comes to share an
        // existing registration.
        listener.getBroadcastService().subscribe(session);
        return listener;
    }

    /**
     * Shares follow's lock, so a subscribe and the last unsubscribe of the same listener can't
     * interleave.
     */
    synchronized void leave(Session session, QueryListener listener) {
        listener.onSocketClose(session);
    }
}
