/*
 * Authenticator that relies on the session cookie named by COOKIE. It asks the callback handler
 * for the current servlet request and looks up the cookie's first-party session through a
 * CookieSessionValidator. It answers valid with the session's principal, or unknown when there is
 * no session.
 */
package oracle.dbtools.http.cookies.auth;

import jakarta.inject.Inject;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;

import oracle.dbtools.auth.AuthenticationResult;
import oracle.dbtools.auth.Authenticator;
import oracle.dbtools.auth.HttpServletRequestCallback;
import oracle.dbtools.auth.sessions.Session;
import oracle.dbtools.auth.sessions.Sessions;
import oracle.dbtools.http.cookies.HttpCookies;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Authenticates a request by its session cookie, {@value #COOKIE}.
 */
@Provides
public class SessionCookieAuthenticator implements Authenticator {
    static final String COOKIE = "__ords_sid__";

    private final CookieSessionValidator validator;

    @Inject
    SessionCookieAuthenticator(HttpCookies cookies, Sessions sessions) {
        this.validator = new CookieSessionValidator(COOKIE, cookies, sessions);
    }

    /**
     * Unknown when the request carries no cookie of a valid session.
     */
    @Override
    public AuthenticationResult authenticate(CallbackHandler callbackHandler) {
        HttpServletRequestCallback request = new HttpServletRequestCallback();
        try {
            // The handler fills the callback with the request. If it cannot, the outcome is
            // unknown rather than an error.
            callbackHandler.handle(new Callback[] { request });
        } catch (IOException | UnsupportedCallbackException e) {
            return AuthenticationResult.unknown();
        }
        // A handler that completes but leaves the request unset also yields unknown.
        Session session = request.getRequest() == null ? null : validator.validateRequest(request.getRequest());
        return session == null ? AuthenticationResult.unknown() : AuthenticationResult.valid(session.principal());
    }
}
