/*
 * Creates principal builders and converts principals to and from form-encoded text that tokens can
 * carry. toString writes the user, each role in order, the party type and, only when one is set,
 * the identity domain and service, URL-encoding every value. fromString parses that text back into
 * a principal with the same fields. The keys are single letters shared by both directions, so
 * renaming one breaks parsing of text written with the old key.
 */
package oracle.dbtools.auth;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.auth.domain.IdentityDomain;
import oracle.dbtools.auth.principal.PartyType;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Builds principals, and writes them as text for tokens to carry.
 */
@Provides
public class RoleBasedPrincipals {
    private static final String USER = "u";
    private static final String ROLE = "r";
    private static final String PARTY = "t";
    private static final String DOMAIN = "d";
    private static final String SERVICE = "s";

    public RoleBasedPrincipal.Builder builder(String user) {
        return new RoleBasedPrincipal.Builder(user);
    }

    /**
     * The principal of a valid authentication result.
     * @throws IllegalArgumentException when the result is not valid
     */
    public RoleBasedPrincipal principal(AuthenticationResult result) {
        // Rejects unknown and invalid results, naming the status in the exception message.
        if (!result.isValid()) {
            throw new IllegalArgumentException(result.status().name());
        }
        return result.principal();
    }

    /**
     * The principal as form-encoded text, such as {@code u=alice&r=Admin&t=END_USER}.
     * @see #fromString(String)
     */
    public String toString(RoleBasedPrincipal principal) {
        StringBuilder text = new StringBuilder();
        append(text, USER, principal.getName());
        // Each role is written as its own pair, in the set's insertion order, so fromString
        // restores that order.
        principal.roles().forEach(role -> append(text, ROLE, role));
        append(text, PARTY, principal.partyType().name());
        // Omitting the domain pairs for none lets fromString fall back to none, because
        // identityDomain(null, null) returns it.
        if (principal.identityDomain().hasIdentityDomain()) {
            append(text, DOMAIN, principal.identityDomain().domain());
            append(text, SERVICE, principal.identityDomain().service());
        }
        return text.toString();
    }

    /**
     * The principal that {@link #toString(RoleBasedPrincipal)} wrote.
     * @throws IllegalArgumentException when the text names no user
     */
    public RoleBasedPrincipal fromString(String text) {
        String user = null, domain = null, service = null;
        List<String> roles = new ArrayList<>();
        PartyType party = PartyType.END_USER;
        // Example: "u=alice&r=Admin&r=R%26D&t=END_USER" yields user alice, roles Admin and R&D, an
        // end user and no domain. Encoded & and = inside values cannot break the split.
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            // A pair with no '=' is read as a key with an empty value. Keys are not decoded, and
            // unknown keys are ignored.
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            switch (key) {
            case USER:
                // A repeated key keeps its last value, except roles, which accumulate.
                user = value;
                break;
            case ROLE:
                roles.add(value);
                break;
            case PARTY:
                // valueOf throws IllegalArgumentException for a name that is not a PartyType
                // constant.
                party = PartyType.valueOf(value);
                break;
            case DOMAIN:
                domain = value;
                break;
            case SERVICE:
                service = value;
                break;
            default:
                break;
            }
        }
        if (user == null) {
            throw new IllegalArgumentException("No user in principal text");
        }
        return builder(user).add(roles).partyType(party).identityDomain(IdentityDomain.identityDomain(domain, service)).build();
    }

    private static void append(StringBuilder text, String key, String value) {
        if (text.length() > 0) {
            text.append('&');
        }
        // A null value is written as empty. URLEncoder turns & into %26, = into %3D and a space
        // into +, which URLDecoder reverses.
        text.append(key).append('=').append(URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8));
    }
}
