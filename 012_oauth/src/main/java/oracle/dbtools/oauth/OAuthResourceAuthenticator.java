/*
 * Validates opaque OAuth access tokens by looking them up through the injected OAuthProvider and
 * turning the outcome into a valid, invalid or unknown AuthenticationResult. verify first strips
 * any diagnostic handle, then returns unknown for tokens that are missing, start with '~' or have
 * three dot-separated parts, so other authenticators can handle them. A provider failure for an
 * invalid token or changed client privileges becomes an invalid result with a challenge, and any
 * other OAuthException is rethrown. Each outcome is logged at FINEST with the presented handle
 * suffix.
 */
package oracle.dbtools.oauth;

import jakarta.inject.Inject;

import java.util.logging.Level;

import oracle.dbtools.auth.AccessTokenAuthenticatorBase;
import oracle.dbtools.auth.AuthenticationResult;
import oracle.dbtools.auth.Authenticator;
import oracle.dbtools.auth.RoleBasedPrincipal;
import oracle.dbtools.auth.challenges.Challenges;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Authentication for OAuth access tokens by validating against the configured
 * provider.
 * 
 */
@Provides
@Priority(ring = 0, value = Integer.MAX_VALUE)
public class OAuthResourceAuthenticator extends AccessTokenAuthenticatorBase implements Authenticator {

    /**
     * These three strings are the oauth_auth_result values written by
     * logPresentedDiagnosticSuffix.
     */
    private static final String AUTH_RESULT_INVALID = "invalid";
    private static final String AUTH_RESULT_UNKNOWN = "unknown";
    private static final String AUTH_RESULT_VALID = "valid";

    private final Log log;

    private final OAuthProvider provider;

    @Inject
    OAuthResourceAuthenticator(final Log log, final Challenges challenges, final OAuthProvider provider) {
        super(challenges);
        this.log = log;
        this.provider = provider;
    }

    @Override
    protected AuthenticationResult verify(String token) {
        RoleBasedPrincipal principal = null;
        // The stripped form is used for the checks and the lookup, while the raw token is kept for
        // logging so its diagnostic suffix can still be derived.
        final String dbToken = OAuthTokenDiagnostics.withoutDiagnosticHandle(token);
        if (dbToken == null) {
            logPresentedDiagnosticSuffix(token, AUTH_RESULT_UNKNOWN, "missing_token");
            return AuthenticationResult.unknown();
        }
        if (dbToken.startsWith("~")) {
            // Crypto token: left for another authenticator.
            logPresentedDiagnosticSuffix(token, AUTH_RESULT_UNKNOWN, "ignored_crypto_token");
            return AuthenticationResult.unknown();
        }
        // split drops trailing empty strings, so "a.b.c" gives 3 parts and is skipped, but "a.b."
        // gives 2 parts and still reaches the provider.
        if (dbToken.split("\\.").length == 3) {
            // JWT token: let the next authenticator process this token.
            logPresentedDiagnosticSuffix(token, AUTH_RESULT_UNKNOWN, "ignored_jwt");
            return AuthenticationResult.unknown();
        }
        try {
            // A null principal means the token was not found or has expired; errors arrive as
            // OAuthException instead.
            principal = this.provider.accessGranted(dbToken);
        } catch (final OAuthException e) {
            if (e.error() == OAuthException.Error.INVALID_TOKEN) {
                this.log.fine(e);
                logPresentedDiagnosticSuffix(token, AUTH_RESULT_INVALID, "session_state_rejected");
                return AuthenticationResult.invalid(invalidTokenChallenge());
            }
            if (e.error() == OAuthException.Error.INVALID_CLIENT) {
                // the client's privileges have changed
                this.log.fine(e);
                logPresentedDiagnosticSuffix(token, AUTH_RESULT_INVALID, "client_privileges_changed");
                return AuthenticationResult.invalid(clientPrivilegesChangedChallenge());
            }
            // any other error propagates to the caller
            throw e;
        }

        if (principal == null) {
            logPresentedDiagnosticSuffix(token, AUTH_RESULT_INVALID, "expired_or_not_found");
            return AuthenticationResult.invalid(invalidTokenChallenge());
        }

        logPresentedDiagnosticSuffix(token, AUTH_RESULT_VALID, null);
        return AuthenticationResult.valid(principal);
    }

    /**
     * Returns early unless FINEST is enabled, so the suffix is only computed when it will be
     * logged. It also logs nothing when no suffix can be derived, and the failure reason is
     * omitted for valid results.
     */
    private void logPresentedDiagnosticSuffix(final String token, final String authResult, final String failureReason) {
        if (!this.log.isLoggable(Level.FINEST)) {
            return;
        }
        final String suffix = OAuthTokenDiagnostics.presentedDiagnosticSuffix(token);
        if (suffix != null) {
            final StringBuilder message = new StringBuilder("[OAuth] oauth_presented_token_handle=")
                .append(suffix)
                .append(" oauth_auth_result=")
                .append(authResult);
            if (failureReason != null) {
                message.append(" oauth_failure_reason=").append(failureReason);
            }
            this.log.finest(message.toString());
        }
    }

}
