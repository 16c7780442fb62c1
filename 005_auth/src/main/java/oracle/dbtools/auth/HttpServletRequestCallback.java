/*
 * Carries the HTTP request from a callback handler back to an authenticator: the handler calls
 * setRequest, and the request stays null when it does not.
 */
package oracle.dbtools.auth;

import javax.security.auth.callback.Callback;
import javax.servlet.http.HttpServletRequest;

/**
 * Asks a callback handler for the HTTP request that carries the credentials.
 */
public class HttpServletRequestCallback implements Callback {
    private HttpServletRequest request;

    public HttpServletRequest getRequest() {
        return request;
    }

    public void setRequest(HttpServletRequest request) {
        this.request = request;
    }
}
