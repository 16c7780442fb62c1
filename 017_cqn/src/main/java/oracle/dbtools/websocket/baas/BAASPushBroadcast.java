/*
 * Keeps the sessions that follow one query in a copy-on-write list and sends them a JSON message
 * as text. Callers take a snapshot with getSubscribers and pass it, or any other list, to
 * broadcast.
 */
package oracle.dbtools.websocket.baas;

import jakarta.json.JsonObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.websocket.Session;

import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.websocket.cqn.QueryInfo;

/**
 * The websocket sessions that follow one query, and the pushes of its changed rows to them as JSON
 * text messages.
 */
public class BAASPushBroadcast {
    private final QueryInfo query;
    private final Log log;
    /**
     * Copy-on-write lets subscribe and unsubscribe run while another thread iterates. A session
     * added twice is held twice, and remove drops only one occurrence.
     */
    private final List<Session> subscribers = new CopyOnWriteArrayList<>();

    public BAASPushBroadcast(QueryInfo query, Log log) {
        this.query = query;
        this.log = log;
    }

    public void subscribe(Session session) {
        subscribers.add(session);
    }

    public void unsubscribe(Session session) {
        subscribers.remove(session);
    }

    /**
     * The sessions in the order they subscribed.
     */
    public List<Session> getSubscribers() {
        // The copy is unmodifiable and fixed at the moment of the call, so later subscriptions do
        // not change a broadcast already under way.
        return List.copyOf(subscribers);
    }

    /**
     * Sends the message to each open session of the list; a session that can't be written to is
     * logged and the others still get it.
     */
    public void broadcast(List<Session> sessions, JsonObject message) {
        // The message is turned into text once, and the same text goes to every session.
        String text = message.toString();
        for (Session session : sessions) {
            // Closed sessions are skipped without a log entry.
            if (!session.isOpen()) {
                continue;
            }
            // Any exception is caught, not only IOException, so one failing session cannot stop
            // the loop, and the warning names the query and the session id.
            try {
                session.getBasicRemote().sendText(text);
            } catch (Exception e) {
                log.warning("push of query %s to session %s failed: %s".formatted(query.query(), session.getId(), e));
            }
        }
    }
}
