/*
 * Hands out response cookie builders and looks up request cookie values by exact, case-sensitive
 * name. It keeps no state, so one instance can serve every request.
 */
package oracle.dbtools.http.cookies;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Reads the cookies of requests and builds the cookies of responses.
 */
@Provides
public class HttpCookies {
    public HttpResponseCookie.Builder cookie(String name) {
        return new HttpResponseCookie.Builder(name);
    }

    /**
     * The value of the first cookie of the given name that the request carries, or null.
     */
    public String value(HttpServletRequest request, String name) {
        Cookie[] cookies = request.getCookies();
        // getCookies returns null when the request carries no cookies, and that case, like a
        // missing name, yields null.
        if (cookies != null) {
            for (Cookie cookie : cookies) {
                if (name.equals(cookie.getName())) {
                    return cookie.getValue();
                }
            }
        }
        return null;
    }
}
