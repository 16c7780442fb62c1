/*
 * Immutable pair of the registered SQL text and the client's request. The request is typed Object,
 * so whoever reads it must cast it.
 */
package oracle.dbtools.websocket.cqn;

/**
 * A query that a websocket client asked to follow: the SQL text that is registered for change
 * notification, and the client's request, which carries the {@code queryId} that every push
 * echoes and, under {@code payload}, the {@code path} that the security rules are looked up by.
 */
public final class QueryInfo {
    private final String query;
    /**
     * LiveQueries stores the whole parsed message here, not only its payload member.
     */
    private final Object payload;

    public QueryInfo(String query, Object payload) {
        this.query = query;
        this.payload = payload;
    }

    public String query() {
        return query;
    }

    public Object getPayload() {
        return payload;
    }
}
