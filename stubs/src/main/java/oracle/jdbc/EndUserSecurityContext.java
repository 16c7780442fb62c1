package oracle.jdbc;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.sql.json.OracleJsonObject;

/**
 * Stand-in for the database maker's JDBC driver type of the same name: an immutable end-user
 * security context (access token, end-user name, data roles, attributes). Only the members that
 * the code calls. The stand-in database cannot apply one: {@link OracleConnection} refuses it.
 */
public final class EndUserSecurityContext {
    private final CharSequence accessToken;
    private final String endUserName;
    private final List<String> dataRoles;
    private final Map<String, OracleJsonObject> attributes;
    private final CharSequence endUserToken;

    private EndUserSecurityContext(CharSequence accessToken, String endUserName, List<String> dataRoles,
            Map<String, OracleJsonObject> attributes, CharSequence endUserToken) {
        this.accessToken = accessToken;
        this.endUserName = endUserName;
        this.dataRoles = dataRoles;
        this.attributes = attributes;
        this.endUserToken = endUserToken;
    }

    public static EndUserSecurityContext createWithName(CharSequence accessToken, String endUserName) {
        if (accessToken == null || accessToken.length() == 0 || endUserName == null) {
            throw new IllegalArgumentException("An access token and an end-user name are required");
        }
        return new EndUserSecurityContext(accessToken.toString(), endUserName, List.of(), Map.of(), null);
    }

    public EndUserSecurityContext withAttributes(String namespace, OracleJsonObject values) {
        Map<String, OracleJsonObject> copy = new LinkedHashMap<>(attributes);
        copy.put(namespace, values);
        return new EndUserSecurityContext(accessToken, endUserName, dataRoles, Map.copyOf(copy), endUserToken);
    }

    public EndUserSecurityContext withDataRoles(Collection<String> roles) {
        return new EndUserSecurityContext(accessToken, endUserName, List.copyOf(roles), attributes, endUserToken);
    }

    public EndUserSecurityContext withDataRoles(String... roles) {
        return withDataRoles(Arrays.asList(roles));
    }

    public EndUserSecurityContext withEndUserToken(CharSequence token) {
        return new EndUserSecurityContext(accessToken, endUserName, dataRoles, attributes, token);
    }

    public Collection<String> dataRoles() {
        return dataRoles;
    }
}
