/*
 * Authenticates OAuth2 clients registered as built-in clients by checking a client id and secret
 * gathered through callbacks. authenticate fills the callbacks and falls back to the client_id
 * form field when no credentials came in. It skips requests that attempted nothing, then delegates
 * to verify and records a client verification diagnostic. Valid results gain the identity domain,
 * invalid ones raise invalid_client, and every other status stays unknown.
 */
package oracle.dbtools.oauth.clients.builtin;

import jakarta.inject.Inject;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.auth.AuthenticationResult;
import oracle.dbtools.auth.Authenticator;
import oracle.dbtools.auth.HttpServletRequestCallback;
import oracle.dbtools.auth.RoleBasedPrincipals;
import oracle.dbtools.auth.domain.IdentityDomain;
import oracle.dbtools.auth.domain.IdentityDomainCallback;
import oracle.dbtools.auth.principal.PartyType;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.SecretsUtil;
import oracle.dbtools.core.secrets.TextSecret;
import oracle.dbtools.http.auth.TokenEndpointDiagnostics;
import oracle.dbtools.oauth.OAuthClientAuthenticatorBase;
import oracle.dbtools.oauth.OAuthException;
import oracle.dbtools.oauth.ResourceOwnerAuthentication;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Authenticates built-in OAuth2 clients.
 */
@Provides
@Priority(ring=5, value=Integer.MAX_VALUE)
public class OAuthBuiltInClientAuthenticator extends OAuthClientAuthenticatorBase implements Authenticator {
    @Inject
    OAuthBuiltInClientAuthenticator(RoleBasedPrincipals principals) {
        super(principals);
    }

    public AuthenticationResult authenticate(CallbackHandler callbackHandler) {
        NameCallback             name             = new NameCallback("username");
        PasswordCallback         password         = new PasswordCallback("password", false);
        HttpServletRequestCallback   request      = new HttpServletRequestCallback();
        IdentityDomainCallback    identity        = new IdentityDomainCallback();

        //
        // Handle authentication
        //
        try {
            // All four callbacks are filled in one call; an I/O or unsupported-callback failure
            // becomes an OAuth server_error rather than an unknown result.
            callbackHandler.handle(new Callback[] {name, password, request, identity });
        }
        catch (IOException | UnsupportedCallbackException e) {
            throw OAuthException.serverError(e);
        }

        // Diagnostics get the request only for direct client authentication; when the handler is a
        // ResourceOwnerAuthentication, as in the token servlet's resource owner pass, a null
        // request is passed instead.
        HttpServletRequest diagnosticRequest = callbackHandler instanceof ResourceOwnerAuthentication ? null : request.getRequest();
        // Set the initial client id
        String                             clientId      = name.getName();
        TextSecret                         clientSecret  = SecretsUtil.toTextSecret(password.getPassword(), true);
        // The client_id form parameter is read only when neither a name nor a secret was supplied,
        // e.g. no name, no secret and client_id=abc in the form gives clientId abc.
        if(clientId == null && SecretsUtil.isNullOrEmpty(clientSecret)) {
          clientId = request.getRequest().getParameter("client_id");

        }
        String grantType = request.getRequest().getParameter("grant_type");
        String token = request.getRequest().getParameter("token");

        // Without a client id, or without both a grant type and a token, nothing was attempted...
        if (clientId == null || (NullOrEmpty.nullOrEmpty(grantType) && NullOrEmpty.nullOrEmpty(token))) {
          TokenEndpointDiagnostics.clientVerification(diagnosticRequest, clientId, grantType, "UNKNOWN", "NOT_ATTEMPTED");
          return AuthenticationResult.unknown();
        }
        // Looked up here only to label the diagnostic with the built-in client's name; verify
        // repeats the lookup.
        OAuthBuiltInClient builtIn = OAuthBuiltInClient.byClientId(clientId);

        //
        // Verify client details
        //
        AuthenticationResult result = verify(clientId, clientSecret);

        TokenEndpointDiagnostics.clientVerification(diagnosticRequest, clientId, grantType, builtIn == null ? "UNKNOWN" : builtIn.name(), result.status().name());
        switch(result.status()) {
        case VALID:
            IdentityDomain identityDomain = identity.getIdentityDomain();
            return result.modify().identityDomain(identityDomain).build();
        case INVALID:
            throw OAuthException.invalidClient(true);
        default:
            return AuthenticationResult.unknown();
        }
    }

    @Override
    protected AuthenticationResult verify(String clientId, TextSecret clientSecret) {
        // A client id with no built-in entry is unknown rather than invalid, so authenticate
        // returns unknown instead of throwing.
        OAuthBuiltInClient builtIn = OAuthBuiltInClient.byClientId(clientId);
        if (builtIn == null)
            return AuthenticationResult.unknown();

        boolean valid = builtIn.verify(clientSecret);
        // A matching secret gives a valid CLIENT_APPLICATION result with the OAuth2 Client
        // Application role; a mismatch gives the base class's invalid result.
        if (valid)
            return AuthenticationResult.valid(clientId).partyType(PartyType.CLIENT_APPLICATION).add("OAuth2 Client Application").build();
        else
            return invalid();
    }
}
