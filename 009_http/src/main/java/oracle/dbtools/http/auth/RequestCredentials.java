/*
 * Parses a request's Basic credentials once, in the constructor, and then answers JAAS callbacks
 * from the stored values. Those values are the name, the password, the request itself and the
 * identity domain. Without a usable Basic header, name and password stay null and the callbacks
 * pass that null on. Any callback kind other than the four handled ends processing with
 * UnsupportedCallbackException.
 */
package oracle.dbtools.http.auth;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.auth.HttpServletRequestCallback;
import oracle.dbtools.auth.domain.IdentityDomain;
import oracle.dbtools.auth.domain.IdentityDomainCallback;

/**
 * The credentials that a request carries: the request itself, and the user name and password of
 * its first {@code Authorization: Basic} header.
 */
public class RequestCredentials implements CallbackHandler {
    private static final String BASIC = "Basic ";

    private final HttpServletRequest request;
    private final IdentityDomain identityDomain;
    private String name;
    private char[] password;

    public RequestCredentials(HttpServletRequest request, IdentityDomain identityDomain) {
        this.request = request;
        this.identityDomain = identityDomain;
        // Every Authorization header is examined in order, since a request may carry several, for
        // example a Bearer token before Basic credentials. All the values go to diagnostics before
        // one is chosen.
        List<String> values = Collections.list(request.getHeaders("Authorization"));
        TokenEndpointDiagnostics.authorizationValues(request, values);
        for (int i = 0; i < values.size(); i++) {
            String value = values.get(i);
            // The scheme match ignores case, so basic also counts. Only the first Basic header is
            // used, its index is reported, and later ones are ignored.
            if (value != null && value.regionMatches(true, 0, BASIC, 0, BASIC.length())) {
                TokenEndpointDiagnostics.selectedAuthorization(request, i);
                basic(value.substring(BASIC.length()).trim());
                break;
            }
        }
    }

    /**
     * Reads {@code base64(name:password)}; malformed credentials are none.
     */
    private void basic(String credentials) {
        try {
            String text = new String(Base64.getDecoder().decode(credentials), StandardCharsets.UTF_8);
            // The text splits at its first colon, so alice:pa:ss gives the name alice and the
            // password pa:ss.
            int colon = text.indexOf(':');
            // colon > 0 turns away both a missing colon and an empty name, leaving name and
            // password null.
            if (colon > 0) {
                name = text.substring(0, colon);
                password = text.substring(colon + 1).toCharArray();
            }
        } catch (IllegalArgumentException e) {
            // Invalid Base64 makes decode throw before either field is set, so the request counts
            // as carrying no credentials.
            name = null;
        }
    }

    @Override
    public void handle(Callback[] callbacks) throws UnsupportedCallbackException {
        // Callbacks are filled in array order, so an unsupported one stops processing after the
        // earlier ones have already been set.
        for (Callback callback : callbacks) {
            if (callback instanceof NameCallback) {
                ((NameCallback) callback).setName(name);
            } else if (callback instanceof PasswordCallback) {
                ((PasswordCallback) callback).setPassword(password);
            } else if (callback instanceof HttpServletRequestCallback) {
                ((HttpServletRequestCallback) callback).setRequest(request);
            } else if (callback instanceof IdentityDomainCallback) {
                ((IdentityDomainCallback) callback).setIdentityDomain(identityDomain);
            } else {
                throw new UnsupportedCallbackException(callback);
            }
        }
    }
}
