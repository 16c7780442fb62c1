/*
 * Static check for a request attribute named after this class.
 */
package oracle.dbtools.http.dispatch;

import javax.servlet.http.HttpServletRequest;

/**
 * Requests whose protection is decided by a security override rather than by the resource
 * privileges: such a request carries this class's name as an attribute set to true.
 */
public final class SecurityOverrideProtectedRequests {
    private SecurityOverrideProtectedRequests() {
    }

    public static boolean isSecurityOverrideProtected(HttpServletRequest request) {
        // Only Boolean TRUE counts. A null request, an absent attribute, FALSE, or a string such
        // as "true" all give false.
        return request != null && Boolean.TRUE.equals(request.getAttribute(ATTRIBUTE));
    }

    private static final String ATTRIBUTE = SecurityOverrideProtectedRequests.class.getName();
}
