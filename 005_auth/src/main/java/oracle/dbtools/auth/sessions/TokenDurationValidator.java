/*
 * Checks a token's kind and its expiry against one clock reading fixed when the validator is made.
 */
package oracle.dbtools.auth.sessions;

/**
 * Accepts tokens of one kind that have not expired at a given time.
 */
public class TokenDurationValidator implements SecurityTokenValidator {
    private final SecurityToken.Kind kind;
    private final long now;

    /**
     * @param now the time to judge at, in milliseconds since the epoch
     */
    public TokenDurationValidator(SecurityToken.Kind kind, long now) {
        this.kind = kind;
        this.now = now;
    }

    /**
     * A token stays valid up to and including the instant it expires.
     */
    @Override
    public boolean isValid(SecurityToken token) {
        // Expiry is created plus duration times 1000 ms. With created 1000000 and duration 60,
        // expiry is 1060000, so now 1060000 passes and 1060001 fails.
        return token.kind() == kind && now <= token.created() + token.duration() * 1000L;
    }
}
