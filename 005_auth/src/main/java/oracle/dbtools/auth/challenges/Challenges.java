/*
 * Formats an authentication scheme and its name/value parameters into challenge text, quoting and
 * escaping each value. It wraps the fixed text in an AuthenticationChallenge.
 */
package oracle.dbtools.auth.challenges;

import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.security.AuthenticationChallenge;

/**
 * Builds the challenges of 401 responses.
 */
@Provides
public class Challenges {
    /**
     * A challenge of the given scheme with quoted parameters, given as name and value in turn:
     * {@code Bearer error="invalid_token"}.
     */
    public AuthenticationChallenge challenge(String scheme, Object... parameters) {
        StringBuilder text = new StringBuilder(scheme);
        // Stepping by two pairs each name with the next value, and an odd trailing parameter is
        // ignored: ("Bearer", "realm", "x") gives Bearer realm="x".
        for (int i = 0; i + 1 < parameters.length; i += 2) {
            // Backslashes are doubled before quotes are escaped; the other order would also double
            // the backslash just added before each quote.
            text.append(i == 0 ? " " : ", ").append(parameters[i]).append("=\"")
                .append(parameters[i + 1].toString().replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
        }
        String value = text.toString();
        return new AuthenticationChallenge() {
            @Override
            public String scheme() {
                return scheme;
            }

            @Override
            public String toString() {
                return value;
            }
        };
    }
}
