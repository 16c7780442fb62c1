package oracle.dbtools.http.cookies.refresh;

import jakarta.inject.Inject;

import java.io.IOException;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.auth.AuthenticationResult;
import oracle.dbtools.auth.RoleBasedPrincipal;
import oracle.dbtools.auth.domain.IdentityDomain;
import oracle.dbtools.auth.sessions.SecurityToken;
import oracle.dbtools.auth.sessions.SecurityTokens;
import oracle.dbtools.auth.sessions.Session;
import oracle.dbtools.auth.sessions.Sessions;
import oracle.dbtools.common.di.Services;
import oracle.dbtools.common.util.MultiAssociativeArray;
import oracle.dbtools.common.util.URIs;
import oracle.dbtools.http.HttpHeader;
import oracle.dbtools.http.auth.external.ExternalSSODiagnostics;
import oracle.dbtools.http.cookies.HttpCookies;
import oracle.dbtools.http.cookies.HttpResponseCookie;
import oracle.dbtools.http.cookies.auth.CookieSessionValidator;
import oracle.dbtools.http.cookies.crypto.CryptoCookies;
import oracle.dbtools.http.errors.UnauthorizedException;
import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Accepts;
import oracle.dbtools.plugin.api.http.annotations.DisabledBy;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.http.annotations.RequiresPrivilege;
import oracle.dbtools.plugin.api.json.JSONStreams;
import oracle.dbtools.plugin.api.json.objects.JSONObjects;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Servlet used to determine validity of a logged in users session cookie and used to update a session
 * cookies value to extend the length of time a user remains logged in.
 * <p>
 * Will respond with unauthorized if a session cookie is not present in the request or {@link HttpCookies}
 * cannot map the provided session cookie to a valid {@link Session}.
 */
@Provides
@Dispatches( @PathTemplate( SessionCookieServlet.SESSION_COOKIE_PATH ) )
@RequiresPrivilege( "oracle.dbtools.auth.privileges.builtin.Authenticated" ) // A valid session cookie is required to access this resource
@DisabledBy( value = "security.cookie.extend.disable" ) // Disable this servlet if the property has been set to true
@Accepts( "application/json" )
public class SessionCookieServlet extends HttpServlet {
    private final Log log;
    private final JSONStreams json;
    private final JSONObjects jsonObjects;
    private final HttpCookies httpCookies;
    private final CryptoCookies cryptoCookies;
    private final IdentityDomain identityDomain;
    private final SecurityTokens tokens;

    public static final String SESSION_COOKIE_PATH = "sign-in/session";
    public static final String SESSION_COOKIE_MISSING_MESSAGE = "Unable to describe or extend session cookie session as a session cookie was not present in the request";
    public static final String INVALID_SESSION_MESSAGE = "Unable to describe or extend the session cookie as the provided session is not valid";
    private static final long serialVersionUID = 3391155948019942871L;

    /**
     * Constructor contains all core beans that are required during the execution of this servlet
     *
     * @param log               Server side logging interface
     * @param json              Used to write the JSON body of HTTP(s) responses
     * @param jsonObjects       Used to read the JSON body of HTTP(s) requests
     * @param httpCookies       Used to build {@link HttpResponseCookie} instances and to validate session cookies
     * @param cryptoCookies     Used to obtain time limit value from a current session cookie
     * @param identityDomain    Used to identify the identity domain to renew a session for
     * @param tokens            Used when reading the request payload together with the session's CSRF token
     */
    @Inject
    public SessionCookieServlet( final Log log,
                                 final JSONStreams json,
                                 final JSONObjects jsonObjects,
                                 final HttpCookies httpCookies,
                                 final CryptoCookies cryptoCookies,
                                 final IdentityDomain identityDomain,
                                 final SecurityTokens tokens ) {
        this.log = log;
        this.json = json;
        this.jsonObjects = jsonObjects;
        this.cryptoCookies = cryptoCookies;
        this.httpCookies = httpCookies;
        this.identityDomain = identityDomain;
        this.tokens = tokens;
    }

    /**
     * Handler for GET requests on the servlet path, can be used to fetch the current expiry time of a session cookie value.
     * <p>
     * The current time left for a session / token being expired is obtained from {@link HttpServletRequest} object.
     *
     * @param request the HTTP(s) request containing the current session cookie (and associated meta-data)
     * @param response the HTTP(s) response, session core meta-data will be appended to this, for example the
     *                 time left until the session / token expires
     * @throws IOException if the response cannot be written
     */
    @Override
    protected void doGet( HttpServletRequest request, HttpServletResponse response ) throws IOException {
        // Check for a session cookie and validate that its session is valid
        if ( getSessionCookie( request ) == null ) {
            // A missing cookie is handled separately from an invalid session so that only the
            // missing case skips the warning for external SSO. Both cases answer 401.
            logMissingSessionCookie( request );
            throw new UnauthorizedException( null, null );
        }

        Session session = getSessionFromSessionCookie( request );
        if ( session == null ) {
            log.warning( INVALID_SESSION_MESSAGE );
            throw new UnauthorizedException( null, null );
        }

        // Get time limit from current session cookie (given it is valid)
        MultiAssociativeArray<String, String> values = cryptoCookies.get( request, "__ords_sid__" );
        // On GET the description comes from the cookie as received; no new cookie is issued.
        SessionCookieResponse sessionCookieResponse = new SessionCookieResponse( json, values, request, response );
        sessionCookieResponse.write();
    }

    /**
     * Handler for PUT requests on the servlet path, can be used to update a session cookie value given a new expiry duration.
     * <p>
     * The new time limit for the session / token expiry is obtained from the {@link HttpServletRequest} body.
     * <p>
     * Updating a session cookie value extends its lifetime so the user does not have to authenticate again.
     *
     * @param request the HTTP(s) request containing the current session cookie (and associated meta-data)
     * @param response the HTTP(s) response, session core meta-data will be appended to this, for example the time left until the session / token expires.
     *                 If the session duration is successfully updated, the new session cookie with updated lifetime / duration meta-data is attached to the response also.
     * @throws IOException if the response cannot be written
     */
    protected void doPut( HttpServletRequest request, HttpServletResponse response ) throws IOException {
        // Obtain the existing session cookie (and its old token value)
        Cookie previousSessionCookie = getSessionCookie( request );
        if ( previousSessionCookie == null ) {
            logMissingSessionCookie( request );
            throw new UnauthorizedException( null, null );
        }
        Session session = getSessionFromSessionCookie( request );
        if ( session == null ) {
            log.warning( INVALID_SESSION_MESSAGE );
            throw new UnauthorizedException( null, null );
        }

        // Set new session cookie, validate request body to ensure time value is valid
        SessionCookieRequest payload = new SessionCookieRequest( log, request, jsonObjects, tokens, session.csrfToken() );
        // The payload is built from the body with the session's CSRF token before anything is
        // renewed. Its duration becomes the lifetime of the replacement cookie, and the old token
        // value is what gets renewed.
        HttpResponseCookie extendedSessionCookie = setSessionCookie(
            request, response, previousSessionCookie.getValue(),
            session.principal(), payload.getDuration()
        );

        // Content-Location is set to this request's own URI in ASCII form.
        response.setHeader( HttpHeader.CONTENT_LOCATION.text(), URIs.uri( request ).toASCIIString() );

        // Describe the new session cookie in the response
        Services requestScope = (Services) request.getAttribute( Services.SERVICES_ATTRIBUTE );
        // The response describes the newly built cookie, not the one sent in the request. It is
        // decoded with the request-scoped CryptoCookies instead of the injected one.
        MultiAssociativeArray<String, String> values = requestScope
                .acquire( CryptoCookies.class )
                .get( extendedSessionCookie );
        SessionCookieResponse sessionCookieResponse = new SessionCookieResponse( json, values, request, response );
        sessionCookieResponse.write();
    }

    /**
     * Use the {@link Sessions} service to renew a token for the current user associated with the provided request.
     *
     * @param request the HTTP(s) request containing tokens for the operation to take place
     * @param response the HTTP(s) response, a new first party session cookie will be attached to this response
     * @param previousToken the previous session token string from the session associated with the current logged in request / user
     * @param roleBasedPrincipal the principal of the current session, used to build the renewed authentication result
     * @param duration the new expiry duration for the replacement session cookie
     * @return a new replacement HTTP session cookie with the given duration set
     */
    private HttpResponseCookie setSessionCookie( HttpServletRequest request, HttpServletResponse response,
                                                 String previousToken, RoleBasedPrincipal roleBasedPrincipal, TimeDuration duration ) {
        // Sessions is taken from the per-request Services attribute rather than injected. This
        // assumes that attribute is always set.
        Services requestScope = (Services) request.getAttribute( Services.SERVICES_ATTRIBUTE );
        Sessions sessions = requestScope.acquire( Sessions.class );

        // The roleBasedPrincipal from this request is used to build the
        // replacement session cookies authentication result.
        AuthenticationResult result = AuthenticationResult.valid( roleBasedPrincipal );
        // A null token means the previous session could not be renewed. The method then throws 401
        // before any cookie is added to the response.
        SecurityToken firstPartyToken = sessions.renew( previousToken, this.identityDomain, result, duration );
        if ( firstPartyToken == null ) {
            // The previous token could not be renewed, so respond with 401 unauthorized
            // and the client needs to sign in again.
            throw new UnauthorizedException( null, null );
        }

        // Set the replacement session cookie on the response
        HttpResponseCookie cookie = httpCookies
                .cookie( "__ords_sid__" )
                .forRequest( request )
                .value( firstPartyToken.toString() )
                .sameSite( HttpResponseCookie.SameSite.STRICT )
                .secure( request.isSecure() )
                .build();
        // The cookie is added to the response before it is returned, so the caller describes
        // exactly what the client receives.
        cookie.add( response );

        return cookie;
    }

    /**
     * @param request the request to search for the session cookie
     * @return the current users session cookie, or null if it is not present.
     */
    private Cookie getSessionCookie( HttpServletRequest request ) {
        // getCookies() returns null when the request carries no cookies. If several cookies share
        // the name, the first one wins.
        Cookie[] cookies = request.getCookies();
        if ( cookies == null ) {
            return null;
        }
        for( Cookie cookie : cookies ) {
            if ( "__ords_sid__".equals( cookie.getName() ) ) {
                return cookie;
            }
        }
        return null;
    }

    private void logMissingSessionCookie(HttpServletRequest request) {
        // Requests marked by ExternalSSODiagnostics.markExternalSSO skip this warning.
        if (!ExternalSSODiagnostics.externalSSO(request)) {
            log.warning(SESSION_COOKIE_MISSING_MESSAGE);
        }
    }

    /**
     * @param request binds the {@link HttpCookies} and {@link Sessions} beans / services
     * @return the Session mapped to the current users session cookie.
     */
    private Session getSessionFromSessionCookie( HttpServletRequest request ) {
        Services requestScope = (Services) request.getAttribute( Services.SERVICES_ATTRIBUTE );
        Sessions sessions = requestScope.acquire( Sessions.class );

        // The validator must use the same cookie name that getSessionCookie looks up and
        // setSessionCookie writes.
        CookieSessionValidator validator = new CookieSessionValidator(
                "__ords_sid__", httpCookies, sessions
        );
        return validator.validateRequest( request );
    }
}
