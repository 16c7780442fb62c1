/*
 * Maps a request to its first-party session: the value of the named cookie is read through
 * HttpCookies and handed to Sessions as a first-party token.
 */
package oracle.dbtools.http.cookies.auth;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.auth.sessions.SecurityToken;
import oracle.dbtools.auth.sessions.Session;
import oracle.dbtools.auth.sessions.Sessions;
import oracle.dbtools.http.cookies.HttpCookies;

/**
 * Finds the first-party session that a request's session cookie stands for.
 */
public class CookieSessionValidator {
    private final String name;
    private final HttpCookies cookies;
    private final Sessions sessions;

    public CookieSessionValidator(String name, HttpCookies cookies, Sessions sessions) {
        this.name = name;
        this.cookies = cookies;
        this.sessions = sessions;
    }

    /**
     * The session, or null when the request carries no such cookie or its session is not valid.
     */
    public Session validateRequest(HttpServletRequest request) {
        String token = cookies.value(request, name);
        // A missing cookie returns null at once without asking Sessions; otherwise whatever
        // validate returns is passed back unchanged.
        return token == null ? null : sessions.validate(SecurityToken.Kind.FIRST_PARTY, token);
    }
}
