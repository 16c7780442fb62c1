/*
 * Pairs a token's kind, creation time and lifetime with the encoded message that serves as its
 * text.
 */
package oracle.dbtools.auth.sessions.crypto;

import oracle.dbtools.auth.crypto.CryptoMessage;
import oracle.dbtools.auth.sessions.SecurityToken;

/**
 * A session token that is its own encoded message.
 */
final class CryptoToken implements SecurityToken {
    private final Kind kind;
    private final CryptoMessage message;
    private final long created;
    private final long duration;

    CryptoToken(Kind kind, CryptoMessage message, long created, long duration) {
        this.kind = kind;
        this.message = message;
        this.created = created;
        this.duration = duration;
    }

    @Override
    public Kind kind() {
        return kind;
    }

    @Override
    public long created() {
        return created;
    }

    @Override
    public long duration() {
        return duration;
    }

    /**
     * Only the message supplies the text, so kind, created and duration are not added to it here;
     * a reader of the text sees only what the message holds.
     */
    @Override
    public String toString() {
        return message.toString();
    }
}
