/*
 * Chains the injected authenticators, offering the same callback handler to each in the order the
 * injected collection iterates. Any valid or invalid answer ends the search, so an earlier
 * rejection is final and later authenticators are not asked. Only an unknown answer passes control
 * to the next authenticator.
 */
package oracle.dbtools.auth;

import jakarta.inject.Inject;

import javax.security.auth.callback.CallbackHandler;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Every provided {@link Authenticator}, tried in priority order.
 */
@Provides
public class Authenticators {
    private final Iterable<Authenticator> authenticators;

    @Inject
    Authenticators(Iterable<Authenticator> authenticators) {
        this.authenticators = authenticators;
    }

    /**
     * The first result that is not unknown, or unknown when no authenticator owns the credentials.
     */
    public AuthenticationResult authenticate(CallbackHandler callbackHandler) {
        for (Authenticator authenticator : authenticators) {
            AuthenticationResult result = authenticator.authenticate(callbackHandler);
            if (result.status() != AuthenticationResult.Status.UNKNOWN) {
                return result;
            }
        }
        return AuthenticationResult.unknown();
    }
}
