/*
 * Holds method names as plain strings for comparison, and the private constructor prevents
 * instances.
 */
package oracle.dbtools.http;

/**
 * The names of HTTP methods, as {@code HttpServletRequest.getMethod()} gives them.
 */
public final class HttpMethod {
    public static final String POST = "POST";

    private HttpMethod() {
    }
}
