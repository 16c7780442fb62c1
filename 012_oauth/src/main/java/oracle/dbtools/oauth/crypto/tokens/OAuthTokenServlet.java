/*
 * Serves the OAuth2 token endpoint for the password and refresh_token grants, issuing encrypted
 * bearer and refresh tokens that carry their own principal and expiry. doPost parses grant_type
 * and dispatches. The password path resolves the built-in client from the request's remote user
 * and re-authenticates the resource owner on a copy of the request stripped of client credentials.
 * It checks the owner against every privilege the client requires, then calls generateTokens. The
 * refresh path decodes the refresh token, checks its type and expiry, and issues a fresh pair for
 * the same principal.
 */
package oracle.dbtools.oauth.crypto.tokens;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import javax.security.auth.callback.CallbackHandler;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.auth.AuthenticationResult;
import oracle.dbtools.auth.Authenticators;
import oracle.dbtools.auth.RoleBasedPrincipal;
import oracle.dbtools.auth.RoleBasedPrincipals;
import oracle.dbtools.auth.crypto.CryptoMessage;
import oracle.dbtools.auth.crypto.CryptoMessages;
import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.jdbc.ConnectionPoolException;
import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.common.util.FormFields;
import oracle.dbtools.common.util.MultiAssociativeArray;
import oracle.dbtools.http.HttpHeader;
import oracle.dbtools.http.auth.TokenEndpointDiagnostics;
import oracle.dbtools.http.servlet.HttpRequests;
import oracle.dbtools.oauth.OAuthException;
import oracle.dbtools.oauth.OAuthSettings;
import oracle.dbtools.oauth.OAuthTemplateMessages;
import oracle.dbtools.oauth.OAuthTokenEndpoint;
import oracle.dbtools.oauth.ResourceOwnerAuthentication;
import oracle.dbtools.oauth.clients.builtin.OAuthBuiltInClient;
import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.json.JSONStreams;
import oracle.dbtools.plugin.api.json.JSONWriter;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.security.AuthorizationConstraint;
import oracle.dbtools.plugin.api.security.PrivilegeConstraints;

/**
 * OAuth token servlet.
 */
@Provides
@Dispatches(@PathTemplate(
        value  = "/oauth2/token",
        requiresPrivilege = "oracle.dbtools.oauth.client.application"
))
public class OAuthTokenServlet extends HttpServlet {
    private final Authenticators                authenticators;
    private final CryptoMessages                crypto;
    private final JSONStreams                   json;
    private final Log                           log;
    private final RoleBasedPrincipals           principals;
    private final PrivilegeConstraints          privileges;
    private final TimeDuration                  refreshLifetime;
    private final HttpRequests                  requests;
    private final TimeDuration                  tokenLifetime;

    /**
     * Payload keys shared by both token kinds; TYPE holds BEARER_TOKEN or REFRESH_TOKEN, and
     * CREATED and DURATION hold milliseconds as decimal strings.
     */
    static final String BEARER_TOKEN          = "b";
    static final String CREATED               = "c";
    static final String DURATION              = "d";
    static final String PRINCIPAL             = "p";
    static final String TYPE                  = "t";

    private final static String REFRESH_TOKEN = "r";

    public static final long    serialVersionUID = 2856973332881955689L;

    @Inject
    OAuthTokenServlet(Log log,
                      HttpRequests requests,
                      Authenticators authenticators,
                      RoleBasedPrincipals principals,
                      PrivilegeConstraints privileges,
                      CryptoMessages crypto,
                      JSONStreams json,
                      @Named("security.oauth.tokenLifetime") @Optional TimeDuration tokenLifetime,
                      @Named("security.oauth.refreshLifetime") @Optional TimeDuration refreshLifetime) {
        this.log                   = log;
        this.requests              = requests;
        this.authenticators        = authenticators;
        this.principals            = principals;
        this.privileges            = privileges;
        this.crypto                = crypto;
        this.json                  = json;
        // A missing setting falls back to OAuthSettings.DEFAULT_TOKEN_LIFETIME; the refresh
        // default below reads this resolved field, so this assignment must come first.
        this.tokenLifetime         = tokenLifetime  == null ? OAuthSettings.DEFAULT_TOKEN_LIFETIME : tokenLifetime;
        // An unset refresh lifetime is 24 times the token lifetime: one hour, 3,600,000 ms, gives
        // 86,400,000 ms, one day.
        this.refreshLifetime       = refreshLifetime == null ? new TimeDuration(this.tokenLifetime.convertTo(TimeUnit.MILLISECONDS)*24L, TimeUnit.MILLISECONDS) : refreshLifetime;
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        FormFields formFields = new FormFields(request);
        // Only PASSWORD and REFRESH_TOKEN are served; other known grant types get invalid_request.
        // A missing grant type, or a name with no GrantType constant, gets unsupported_grant_type.
        OAuthTokenEndpoint.GrantType grantType;
        try {
            String text = formFields.getRequiredField("grant_type");
            // Upper-casing maps the form values password and refresh_token onto the PASSWORD and
            // REFRESH_TOKEN constants.
            grantType = OAuthTokenEndpoint.GrantType.valueOf(text.toUpperCase());
        } catch (IllegalArgumentException e) {
            throw OAuthException.unsupportedGrantType(e);
        }
        try {
            switch(grantType) {
                case PASSWORD:      resourceOwnerCredentials(request, response);
                    break;
                case REFRESH_TOKEN: refreshToken(request, response);
                    break;

                default: throw OAuthException.invalidRequest("grant_type");
            }
        } catch (ConnectionPoolException ce) {
            throw new OAuthTokenServletException(ce);
        }
    }

    /**
     * Returns true only if the principal satisfies every named constraint, stopping and logging at
     * the first one it fails; an empty privilege list authorizes any principal.
     */
    private boolean authorize(Iterable<String> privileges, RoleBasedPrincipal principal) {
        boolean authorized =  true;

        for(String privilege: privileges) {
            AuthorizationConstraint priv = this.privileges.constraint(privilege);

            if (!priv.authorized(principal)) {
                authorized = false;
                log.fine("Principal: " + principal + " is not authorized to access: " + priv.name());
                break;
            }
        }

        return authorized;
    }

    /**
     * The request's remote user is taken as the client id; if it names no built-in client, the
     * lookup key and principal are recorded as diagnostics and invalid_client is thrown.
     */
    private OAuthBuiltInClient client(HttpServletRequest request) {
        String                      clientId     = request.getRemoteUser();
        OAuthBuiltInClient          builtIn      = OAuthBuiltInClient.byClientId(clientId);

        if (builtIn == null) {
            TokenEndpointDiagnostics.clientLookupKey(request, clientId);
            TokenEndpointDiagnostics.principal(request, "failurePrincipal", request.getUserPrincipal(), "PRINCIPAL_NOT_BUILT_IN_CLIENT");
            throw OAuthException.invalidClient();
        }
        return builtIn;
    }

    /**
     * Both tokens share one creation time and principal and differ only in TYPE and DURATION, so
     * TYPE alone tells a refresh token from an access token.
     */
    private void generateTokens(String prinicipal, HttpServletResponse response) throws IOException {
        long created = System.currentTimeMillis();

        //
        // Access Token
        //
        CryptoMessage.Builder msg = crypto.builder();
        msg.add(TYPE,
                BEARER_TOKEN);
        msg.add(PRINCIPAL,
                prinicipal);
        msg.add(CREATED,
                Long.toString(created));
        msg.add(DURATION,
                Long.toString(tokenLifetime.convertTo(TimeUnit.MILLISECONDS)));
        String  accessToken = toToken(msg.build());

        //
        // Refresh token
        //
        msg = crypto.builder();
        msg.add(TYPE,
                REFRESH_TOKEN);
        msg.add(PRINCIPAL,
                prinicipal);
        msg.add(CREATED,
                Long.toString(created));
        msg.add(DURATION,
                Long.toString(refreshLifetime.convertTo(TimeUnit.MILLISECONDS)));
        String  refreshToken = toToken(msg.build());

        //
        // Response
        //
        response.setContentType(ContentTypes.JSON.mediaType());
        JSONWriter json = this.json.jsonWriter(response.getWriter());

        json.startObject();
        json.property("access_token",  accessToken);
        json.property("token_type",    "bearer");
        // expires_in is the access token lifetime in seconds, written as a string, e.g. 3600 for
        // one hour.
        json.property("expires_in",    Long.toString(tokenLifetime.convertTo(TimeUnit.SECONDS)));
        json.property("refresh_token", refreshToken);
        json.endObject();

        json.flush();
    }

    private void refreshToken(HttpServletRequest request, HttpServletResponse response) throws IOException {
        FormFields          formFields     = new FormFields(request);
        String              cipheredToken  = (String) formFields.get("refresh_token");

        // The token must start with the tilde added by toToken; a missing field or any other first
        // character is an invalid request.
        if (cipheredToken == null || cipheredToken.indexOf("~") != 0)
            throw OAuthException.invalidRequest("refresh_token");
        // Only the leading tilde is stripped before decoding; a token that fails to decode is
        // rejected as an invalid refresh token.
        cipheredToken = cipheredToken.replaceFirst("~", "");

        CryptoMessage            msg     = crypto.decode(cipheredToken);

        if (msg == null)
            throw OAuthException.invalidRefreshToken();

        MultiAssociativeArray<String, String>
                                 map     = msg.payload();

        // Requiring the refresh marker stops an access token from being used as a refresh token.
        if (!REFRESH_TOKEN.equals(map.get(TYPE)))
            throw OAuthException.invalidGrant();

        Long                    created  = Long.valueOf(map.get(CREATED));
        Long                    duration = Long.valueOf(map.get(DURATION));
        long                    current  = System.currentTimeMillis();

        // Expired once creation time plus duration is before now: created 1000, duration 500 and
        // now 1600 gives 1500 < 1600, rejected; at now 1500 it is still accepted.
        if ((created + duration) < current)
            throw OAuthException.invalidGrant();

        String                 principal = map.get(PRINCIPAL);

        // The new pair carries the stored principal string unchanged, with a fresh creation time
        // and the current lifetimes.
        generateTokens(principal, response);
    }

    private RoleBasedPrincipal resourceOwner(HttpServletRequest request) {
        //
        // Remove incoming credentials
        //
        HttpServletRequest       noCredentials = requests.modify(request)
                .removePrincipal()
                .removeHeaders(HttpHeader.COOKIE, HttpHeader.AUTHORIZATION)
                .build();

        CallbackHandler          handler     = new ResourceOwnerAuthentication(noCredentials);
        // Passing a ResourceOwnerAuthentication makes the built-in client authenticator hand a
        // null request to its diagnostics.
        AuthenticationResult     result      = authenticators.authenticate(handler);

        if (result.isValid()) {
            return principals.principal(result);
        }

        // Any result that is not valid, unknown included, becomes invalid_grant with this
        // translatable message.
        TranslatableMessage msg   = new TranslatableMessage(OAuthTemplateMessages.class, "OAuthAuthorization.0",  "Invalid resource owner credentials");

        throw OAuthException.invalidGrant(msg);
    }

    private void resourceOwnerCredentials(HttpServletRequest request,
                                          HttpServletResponse response) throws IOException {
        OAuthBuiltInClient     client =  client(request);
        RoleBasedPrincipal     resourceOwner = resourceOwner(request);

        // On success the owner is serialized through RoleBasedPrincipals.toString and embedded in
        // the tokens; otherwise both principals are recorded and access_denied is thrown.
        if (authorize(client.privileges(), resourceOwner)) {
            String prinicipal = principals.toString(resourceOwner);

            generateTokens(prinicipal, response);
        }
        else {
            TokenEndpointDiagnostics.principal(request, "failurePrincipal", request.getUserPrincipal(), "RESOURCE_OWNER_PRIVILEGE_DENIED");
            TokenEndpointDiagnostics.principal(request, "resourceOwnerPrincipal", resourceOwner, "RESOURCE_OWNER_PRIVILEGE_DENIED");
            throw OAuthException.accessDenied();
        }
    }

    /**
     * Prefixes the message's string form with the tilde that refreshToken checks for and strips
     * before decoding.
     */
    private String toToken(CryptoMessage msg) {
        StringBuilder         b   = new StringBuilder("~");

        b.append(msg);

        return b.toString();
    }
}
