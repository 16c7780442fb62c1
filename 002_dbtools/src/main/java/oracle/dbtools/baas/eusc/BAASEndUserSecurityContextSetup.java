package oracle.dbtools.baas.eusc;

import jakarta.json.Json;

import java.net.URI;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Locale;

import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.common.TextOrTextSecret;
import oracle.dbtools.common.install.InstallerException;
import oracle.dbtools.common.util.SecretsUtil;
import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.core.secrets.TextSecret;
import oracle.dbtools.installer.conn.UserConnect;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Holds only static helpers; the private constructor stops anyone from creating an instance.
 */
public final class BAASEndUserSecurityContextSetup {

    private static final String IDCS_DOMAIN_PREFIX = "idcs-";
    private static final String IDCS_DOMAIN_SUFFIX = ".identity.oraclecloud.com";
    private static final int HTTPS_PORT = 443;
    private static final String TOKEN_ENDPOINT_PATH = "/oauth2/v1/token";

    private BAASEndUserSecurityContextSetup() {
    }

    /**
     * Each value is checked while the builder chain runs, so a bad domain or a blank client id
     * throws IllegalArgumentException before any map is built. A domain URL with a trailing slash
     * and no port gives the normalized URL with :443 added, followed by /oauth2/v1/token.
     */
    public static SecureConfiguration oauthConfiguration(String domainUrl, String clientId, TextSecret clientSecret,
            String scope) {
        ConfigurationMap.Builder builder = ConfigurationMap.builder()
                .add("oauth:token_endpoint:baas-eusc", tokenEndpoint(domainUrl))
                .add("oauth:client_id:baas-eusc", requiredText("client id", clientId))
                .add("oauth:client_secret:baas-eusc", requiredSecret("client secret", clientSecret))
                .add("oauth:scope:baas-eusc", oauthScope(scope));
        return builder.build();
    }

    /**
     * The administrator password is checked before any connection is tried, and log may be null.
     * The try-with-resources block closes the connection whether or not a statement throws.
     */
    public static void enable(Log log, SecureConfiguration connectionParameters, String appId, String clientId,
            String domainUrl) throws Exception {
        TextOrTextSecret password = connectionParameters.getTextOrTextSecret("sys.password");
        if (password == null) {
            throw new InstallerException("Database administrator password is required");
        }
        if (log != null) {
            log.fine("Enabling BAAS EUSC database identity provider settings.");
        }
        try (Connection connection = UserConnect.getConnection(null, null, connectionParameters,
                connectionParameters.get("sys.user"), password.getSecret(), false)) {
            enable(connection, appId, clientId, domainUrl);
        }
    }

    /**
     * Statements run in list order and stop at the first SQLException, so the statements after the
     * failing one are never run.
     */
    static void enable(Connection connection, String appId, String clientId, String domainUrl) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            for (String sql : identityProviderSql(appId, clientId, domainUrl)) {
                statement.executeUpdate(sql);
            }
        }
    }

    /**
     * Order matters: the provider type is set before its OAuth config, and the application
     * identity is created before the data role is granted to it. List.of builds and validates
     * every string first, so bad input throws before any SQL runs.
     */
    static List<String> identityProviderSql(String appId, String clientId, String domainUrl) {
        return List.of(
                "ALTER SYSTEM SET IDENTITY_PROVIDER_TYPE = OCI_IAM SCOPE=BOTH",
                "ALTER SYSTEM SET IDENTITY_PROVIDER_OAUTH_CONFIG = '"
                        + sqlLiteral(identityProviderOAuthConfig(appId, domainUrl)) + "' SCOPE=BOTH",
                "CREATE OR REPLACE APPLICATION IDENTITY BAAS_EUSC_APP MAPPED TO 'IAM_OAUTH_CLIENT_ID="
                        + sqlLiteral(requiredText("client id", clientId)) + "'",
                "GRANT DATA ROLE BAAS$COMMON TO BAAS_EUSC_APP"
        );
    }

    static String normalizeDomainUrl(String domainUrl) {
        var normalized = requiredText("IDCS domain URL", domainUrl);
        // Strips every trailing slash, not just one, because a remaining "/" path would fail the
        // no-path check below.
        while (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }

        final URI uri;
        try {
            // URI.create throws IllegalArgumentException on bad syntax; it is rewrapped here with
            // a message that names the field.
            uri = URI.create(normalized);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("Invalid IDCS domain URL", e);
        }

        if (!"https".equalsIgnoreCase(uri.getScheme())) {
            throw new IllegalArgumentException("IDCS domain URL must use HTTPS");
        }
        String host = uri.getHost();
        // getHost returns null when the authority cannot be read as a host name, and that case is
        // rejected like a host of the wrong shape.
        if (host == null || !isIdentityDomainHost(host)) {
            throw new IllegalArgumentException(
                    "IDCS domain URL must match https://" + IDCS_DOMAIN_PREFIX + "<domain>" + IDCS_DOMAIN_SUFFIX);
        }
        if (uri.getRawUserInfo() != null || uri.getRawQuery() != null || uri.getRawFragment() != null) {
            throw new IllegalArgumentException("IDCS domain URL must not include credentials, query, or fragment");
        }
        String path = uri.getPath();
        if (path != null && !path.isEmpty()) {
            throw new IllegalArgumentException("IDCS domain URL must not include a path");
        }
        // getPort returns -1 when the URL has no port, so both "no port" and an explicit 443 are
        // accepted.
        if (uri.getPort() != -1 && uri.getPort() != HTTPS_PORT) {
            throw new IllegalArgumentException("IDCS domain URL port must be " + HTTPS_PORT);
        }
        // Adding the port explicitly makes inputs with and without ":443" give identical strings.
        return "https://" + host.toLowerCase(Locale.ROOT) + ":" + HTTPS_PORT;
    }

    static String tokenEndpoint(String domainUrl) {
        return normalizeDomainUrl(domainUrl) + TOKEN_ENDPOINT_PATH;
    }

    /**
     * The JSON library escapes the values inside the object; sqlLiteral then doubles any single
     * quotes when identityProviderSql embeds the result.
     */
    private static String identityProviderOAuthConfig(String appId, String domainUrl) {
        return Json.createObjectBuilder()
                .add("app_id", requiredText("app id", appId))
                .add("domain_url", normalizeDomainUrl(domainUrl))
                .build()
                .toString();
    }

    /**
     * Doubles each single quote so the value stays inside the surrounding '...' SQL literal; for
     * example, it's becomes it''s.
     */
    private static String sqlLiteral(String value) {
        return value.replace("'", "''");
    }

    /**
     * Require a non-blank text value.
     * @param name user-facing field name
     * @param value field value
     * @return trimmed value
     * @throws IllegalArgumentException when the value is missing
     */
    private static String requiredText(String name, String value) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException("Missing required BAAS EUSC " + name);
        }
        return value.trim();
    }

    /**
     * Require a non-empty secret value.
     * @param name user-facing field name
     * @param value field value
     * @return secret value
     * @throws IllegalArgumentException when the value is missing
     */
    private static TextSecret requiredSecret(String name, TextSecret value) {
        if (SecretsUtil.isNullOrEmpty(value)) {
            throw new IllegalArgumentException("Missing required BAAS EUSC " + name);
        }
        return value;
    }

    /**
     * A null or blank scope falls back to the same default that the token cache's tokenScope uses,
     * so both sides agree on a scope that was left unset.
     */
    private static String oauthScope(String scope) {
        return scope == null || scope.isBlank() ? "OracleDBDB_ACCESS_SCOPE" : scope.trim();
    }

    /**
     * Check whether the host is an OCI IAM identity domain host.
     * @param host host name
     * @return whether the host matches the required domain shape
     */
    private static boolean isIdentityDomainHost(String host) {
        // The host is lowercased first, so the prefix and suffix match without regard to case.
        String normalizedHost = host.toLowerCase(Locale.ROOT);
        if (!normalizedHost.startsWith(IDCS_DOMAIN_PREFIX) || !normalizedHost.endsWith(IDCS_DOMAIN_SUFFIX)) {
            return false;
        }
        // Takes the label between the prefix and suffix; for example, "idcs-ab1" followed by the
        // suffix gives "ab1".
        String identityDomain = normalizedHost.substring(IDCS_DOMAIN_PREFIX.length(),
                normalizedHost.length() - IDCS_DOMAIN_SUFFIX.length());
        // Rejects a host made of only the prefix and suffix, or a label that begins or ends with a
        // hyphen.
        if (identityDomain.isEmpty() || identityDomain.startsWith("-") || identityDomain.endsWith("-")) {
            return false;
        }
        for (int i = 0; i < identityDomain.length(); i++) {
            char c = identityDomain.charAt(i);
            // Only a–z, 0–9 and hyphen are allowed, so a label containing a dot, such as "a.b", is
            // rejected.
            if ((c < 'a' || c > 'z') && (c < '0' || c > '9') && c != '-') {
                return false;
            }
        }
        return true;
    }
}
