/*
 * Base of the listeners for one registered query. Subclasses read the changed rows and push them.
 * This class owns the set of following sessions, through the broadcast service, and the callback
 * that runs when that set empties. LiveQueries supplies that callback at registration. The tests
 * show the database deregistration happening only after the last session has closed.
 */
package oracle.dbtools.websocket.cqn;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.function.Consumer;

import javax.websocket.Session;

import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.websocket.baas.BAASPushBroadcast;

/**
 * A registered query and the websocket sessions that follow it: told of the rows that changed, it
 * pushes them to the sessions through its broadcast service.
 */
public abstract class QueryListener {
    /**
     * How the listener learns of changes: {@code PULL} polls the registration's queue.
     */
    public enum Type { PULL }

    /**
     * Visible to subclasses. The pushes they build echo the request's queryId.
     */
    protected final QueryInfo queryInfo;
    protected final Log log;
    private final BAASPushBroadcast broadcastService;
    /**
     * Receives this listener itself, so the callback needs no captured reference to it.
     */
    private final Consumer<QueryListener> onSocketClose;
    private final Type type;

    protected QueryListener(QueryInfo query, BAASPushBroadcast broadcastService, Consumer<QueryListener> onSocketClose,
            Type type, Log log) {
        this.queryInfo = query;
        this.broadcastService = broadcastService;
        this.onSocketClose = onSocketClose;
        this.type = type;
        this.log = log;
    }

    public BAASPushBroadcast getBroadcastService() {
        return broadcastService;
    }

    /**
     * The session's socket closed: it no longer follows the query, and when no session is left the
     * listener's {@code onSocketClose} runs.
     */
    public void onSocketClose(Session session) {
        // Unsubscribing first makes the emptiness check count this session as already gone.
        broadcastService.unsubscribe(session);
        if (broadcastService.getSubscribers().isEmpty()) {
            onSocketClose.accept(this);
        }
    }

    /**
     * Pushes the changed rows to the sessions allowed to see them, reading them on the given
     * connection.
     */
    public abstract void onRowChanges(Connection conn, Collection<RowChangeDetail> details) throws SQLException;
}
