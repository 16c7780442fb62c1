/*
 * Answers JAAS callbacks for a password grant from the token request itself. It supplies the
 * username and password parameters, and the request for callbacks that need it. An identity domain
 * callback is left unanswered, and any other kind stops the whole handling.
 */
package oracle.dbtools.oauth;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.auth.HttpServletRequestCallback;
import oracle.dbtools.auth.domain.IdentityDomainCallback;

/**
 * The resource owner's credentials of a password grant: the {@code username} and {@code password}
 * form fields of the token request.
 */
public class ResourceOwnerAuthentication implements CallbackHandler {
    private final HttpServletRequest request;

    public ResourceOwnerAuthentication(HttpServletRequest request) {
        this.request = request;
    }

    @Override
    public void handle(Callback[] callbacks) throws UnsupportedCallbackException {
        for (Callback callback : callbacks) {
            // Callbacks are filled in array order; a request without a username parameter sets a
            // null name.
            if (callback instanceof NameCallback) {
                ((NameCallback) callback).setName(request.getParameter("username"));
            } else if (callback instanceof PasswordCallback) {
                // Without a password parameter the callback gets null, not an empty array.
                String password = request.getParameter("password");
                ((PasswordCallback) callback).setPassword(password == null ? null : password.toCharArray());
            } else if (callback instanceof HttpServletRequestCallback) {
                ((HttpServletRequestCallback) callback).setRequest(request);
            } else if (!(callback instanceof IdentityDomainCallback)) {
                // Throwing here leaves the callbacks before this one already filled.
                throw new UnsupportedCallbackException(callback);
            }
        }
    }
}
