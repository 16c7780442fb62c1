/*
 * Describes a session token by its kind, creation time and lifetime. A token expires at created()
 * plus duration() seconds, so the two values are in units a factor of 1000 apart.
 */
package oracle.dbtools.auth.sessions;

/**
 * A token that stands for a session. {@link #toString()} is the token's text.
 */
public interface SecurityToken {
    Kind kind();

    /**
     * When the token was made, in milliseconds since the epoch.
     */
    long created();

    /**
     * How long the token lasts from {@link #created()}, in seconds.
     */
    long duration();

    enum Kind {
        /** a token that the program's own pages hold, such as a session cookie */
        FIRST_PARTY,
        /** a token handed to another application */
        THIRD_PARTY,
        /** a token that renews another */
        REFRESH
    }
}
