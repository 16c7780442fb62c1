/*
 * Serves one client's live-query socket. onOpen stores the caller's authentication in the
 * session's user properties. It also installs a handler that treats every text message as a
 * request to follow a query through LiveQueries. Each listener joined is kept so that onClose can
 * leave all of them. A request that fails is answered on the socket with an error object, and the
 * socket stays open.
 */
package oracle.dbtools.websocket.cqn;

import jakarta.json.Json;
import jakarta.json.JsonException;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.websocket.CloseReason;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.MessageHandler;
import javax.websocket.Session;

import oracle.dbtools.baas.SQLErrorCode;
import oracle.dbtools.baas.sqlexec.utils.QueryRequestException;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * One client's websocket of live queries. Each text message asks to follow a query, as the JSON
 * object that {@link QueryInfo#getPayload()} keeps: a numeric {@code queryId}, echoed in every push,
 * and the {@code payload}, the body of the BAAS database service's object query with the
 * {@code object} to query and the {@code path} that the security rules are found by. A message
 * that can't be followed is answered with the error body that the HTTP route answers, and its
 * {@code queryId}.
 */
public class LiveQueryEndpoint extends Endpoint {
    /**
     * The session's user property that holds the caller's authentication, read by the rules.
     */
    static final String AUTHENTICATED = "Authenticated";

    private final LiveQueries queries;
    private final String project;
    private final Callable<Connection> connections;
    private final JsonObject auth;
    private final Log log;
    /**
     * Holds only the listeners that queries.follow returned for this session. A refused request
     * adds nothing, so onClose releases only queries that were actually joined.
     */
    private final List<QueryListener> followed = new CopyOnWriteArrayList<>();

    LiveQueryEndpoint(LiveQueries queries, String project, Callable<Connection> connections, JsonObject auth, Log log) {
        this.queries = queries;
        this.project = project;
        this.connections = connections;
        this.auth = auth;
        this.log = log;
    }

    @Override
    public void onOpen(Session session, EndpointConfig config) {
        // With no end-user token the property stays unset rather than holding null.
        if (auth != null) {
            session.getUserProperties().put(AUTHENTICATED, auth);
        }
        // Only whole text messages are handled, and each one starts exactly one follow attempt.
        session.addMessageHandler(String.class, (MessageHandler.Whole<String>) text -> follow(session, text));
    }

    private void follow(Session session, String text) {
        // Declared outside the try so the error paths can still echo the queryId when parsing
        // succeeded but following failed.
        JsonObject message = null;
        JsonObjectBuilder error = Json.createObjectBuilder();
        try {
            message = Json.createReader(new StringReader(text)).readObject();
            // Added only after follow returns, so a failed attempt never reaches onClose.
            followed.add(queries.follow(session, project, connections, message));
            return;
        } catch (JsonException | ClassCastException e) {
            error.add("error", "Invalid JSON body");
        } catch (QueryRequestException e) {
            error.add("error", e.getMessage());
        } catch (Exception e) {
            log.warning("Unable to follow a live query: " + e.getMessage());
            SQLErrorCode code = SQLErrorCode.from(new SQLException(e));
            error.add("code", code.code()).add("error", code.message());
        }
        // Text that failed to parse gets an error without a queryId. A queryId that is present but
        // not numeric is echoed back as it was sent.
        if (message != null && message.containsKey("queryId")) {
            error.add("queryId", message.get("queryId"));
        }
        // Sent asynchronously; the client may go on sending further requests.
        session.getAsyncRemote().sendText(error.build().toString());
    }

    @Override
    public void onClose(Session session, CloseReason reason) {
        // Each followed listener is left under the LiveQueries lock. The last session to leave a
        // listener ends its registration.
        for (QueryListener listener : followed) {
            queries.leave(session, listener);
        }
    }
}
