/*
 * Extracts a bearer token from the HTTP request that a callback handler supplies and passes it to
 * a subclass's verify. Whenever no usable token is present it answers unknown, so later
 * authenticators can still run. Subclasses decide whether a token is valid. They use the two
 * protected challenge methods to build the challenges that an invalid result carries.
 */
package oracle.dbtools.auth;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;

import oracle.dbtools.auth.challenges.Challenges;
import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.plugin.api.security.AuthenticationChallenge;

/**
 * An authenticator of the bearer token in a request's {@code Authorization} header.
 */
public abstract class AccessTokenAuthenticatorBase implements Authenticator {
    private static final String BEARER = "Bearer ";

    private final Challenges challenges;

    protected AccessTokenAuthenticatorBase(Challenges challenges) {
        this.challenges = challenges;
    }

    /**
     * Unknown when the request carries no bearer token; otherwise what {@link #verify(String)}
     * finds.
     */
    @Override
    public AuthenticationResult authenticate(CallbackHandler callbackHandler) {
        HttpServletRequestCallback request = new HttpServletRequestCallback();
        try {
            callbackHandler.handle(new Callback[] { request });
        } catch (IOException | UnsupportedCallbackException e) {
            // A handler that fails or does not support the callback is treated as carrying no
            // token, not as a rejection.
            return AuthenticationResult.unknown();
        }
        String header = request.getRequest() == null ? null : request.getRequest().getHeader("Authorization");
        // The prefix match ignores case and includes the space, so "bearer abc" passes, while a
        // bare "Bearer" or a "Basic ..." header yields unknown.
        if (header == null || !header.regionMatches(true, 0, BEARER, 0, BEARER.length())) {
            return AuthenticationResult.unknown();
        }
        // Trimming drops surplus spaces: "Bearer  abc " gives the token "abc". A header of only
        // "Bearer   " trims to empty and is unknown.
        String token = header.substring(BEARER.length()).trim();
        return token.isEmpty() ? AuthenticationResult.unknown() : verify(token);
    }

    /**
     * Verifies a bearer token.
     * @return unknown for a token that another authenticator owns
     */
    protected abstract AuthenticationResult verify(String token);

    protected AuthenticationChallenge invalidTokenChallenge() {
        return bearer(AuthMessages.BearerTokens_0, "Invalid Bearer Token.");
    }

    protected AuthenticationChallenge clientPrivilegesChangedChallenge() {
        return bearer(AuthMessages.BearerTokens_1, "The privileges of the token's client have changed.");
    }

    /**
     * Builds a challenge of the form Bearer error="invalid_token", error_description="...", where
     * the description is whatever the translatable message's toString returns.
     */
    private AuthenticationChallenge bearer(String id, String text) {
        return challenges.challenge("Bearer", "error", "invalid_token", "error_description",
                new TranslatableMessage(AuthMessages.class, id, text));
    }
}
