/*
 * Builds a response cookie and renders it as a raw Set-Cookie header value, so that attributes the
 * servlet Cookie class has no field for, such as SameSite, can be sent. A Builder collects the
 * name, value, path, security flag and SameSite mode, and build copies them into an immutable
 * cookie. add then writes its toString as a new header and leaves any other Set-Cookie headers in
 * place.
 */
package oracle.dbtools.http.cookies;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A cookie to set on a response, written as its own {@code Set-Cookie} header so that it can carry
 * a {@code SameSite} attribute. The cookie is always {@code HttpOnly}.
 */
public final class HttpResponseCookie {
    public enum SameSite {
        STRICT("Strict"), LAX("Lax"), NONE("None");

        /**
         * The attribute value exactly as it is written in the header, with the capitalisation
         * shown in the constants.
         */
        private final String text;

        SameSite(String text) {
            this.text = text;
        }
    }

    private final String name;
    private final String value;
    private final String path;
    private final SameSite sameSite;
    private final boolean secure;

    private HttpResponseCookie(Builder builder) {
        this.name = builder.name;
        this.value = builder.value;
        this.path = builder.path;
        this.sameSite = builder.sameSite;
        this.secure = builder.secure;
    }

    public String name() {
        return name;
    }

    public String value() {
        return value;
    }

    /**
     * Sets the cookie on the response.
     */
    public void add(HttpServletResponse response) {
        // addHeader rather than setHeader, so each cookie gets its own Set-Cookie header and
        // headers added earlier are kept.
        response.addHeader("Set-Cookie", toString());
    }

    /**
     * The {@code Set-Cookie} header value, such as
     * {@code __sid=abc; Path=/; HttpOnly; Secure; SameSite=Strict}.
     */
    @Override
    public String toString() {
        // HttpOnly is written on every cookie, Secure only when the flag is set, and SameSite is
        // left out when none was chosen. The name and value are concatenated as given.
        return name + "=" + value + "; Path=" + path + "; HttpOnly" + (secure ? "; Secure" : "")
                + (sameSite == null ? "" : "; SameSite=" + sameSite.text);
    }

    public static final class Builder {
        private final String name;
        /**
         * Defaults are an empty value and the root path, so a cookie built from a name alone
         * renders as "name=; Path=/; HttpOnly".
         */
        private String value = "";
        private String path = "/";
        private SameSite sameSite;
        private boolean secure;

        Builder(String name) {
            this.name = name;
        }

        /**
         * Scopes the cookie to the request's application: its context path.
         */
        public Builder forRequest(HttpServletRequest request) {
            String context = request.getContextPath();
            // The root application's context path is the empty string, which becomes /. A context
            // of /ords gives Path=/ords.
            this.path = context == null || context.isEmpty() ? "/" : context;
            return this;
        }

        public Builder value(String value) {
            this.value = value;
            return this;
        }

        public Builder sameSite(SameSite sameSite) {
            this.sameSite = sameSite;
            return this;
        }

        public Builder secure(boolean secure) {
            this.secure = secure;
            return this;
        }

        public HttpResponseCookie build() {
            return new HttpResponseCookie(this);
        }
    }
}
