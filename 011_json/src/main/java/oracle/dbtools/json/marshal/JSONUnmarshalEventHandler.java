/*
 * Defines a push-style contract: the caller feeds tokens to accept and reads the Acceptance to
 * know when to stop.
 */
package oracle.dbtools.json.marshal;

import oracle.dbtools.plugin.api.json.JSONToken;

/**
 * Turns a stream of JSON tokens, fed one at a time, into a value.
 */
public interface JSONUnmarshalEventHandler<T> {

    /**
     * A caller keeps offering tokens while ACCEPTED comes back, reads getResult after PRODUCED,
     * and can call abort after REJECTED.
     */
    enum Acceptance {
        /** The token was taken; more are needed. */
        ACCEPTED,
        /** The token completed the value: {@link #getResult()} gives it. */
        PRODUCED,
        /** The token cannot start or continue a value. */
        REJECTED,
        /** The value was already complete. */
        FINISHED
    }

    Acceptance accept(JSONToken token);

    T getResult();

    /** Drops whatever was taken so far. */
    void abort();
}
