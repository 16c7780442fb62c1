/*
 * Holds the string constants of the MCP module: setting keys declared by McpFeatureSettings, the
 * server access scope and role, the protected-resource metadata path, JSON Schema keywords and
 * protocol constants. It also decides protocol versions and the global feature switch. The
 * ascending order of SUPPORTED_PROTOCOL_VERSIONS fixes both the lowest and the latest version, and
 * negotiateProtocolVersion falls back to the latest.
 */
package oracle.dbtools.ords.mcp;

import java.io.IOException;
import java.util.List;

import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.conf.ConfigurationContext;

/**
 * Configuration names and defaults for the ORDS MCP module.
 */
public final class McpSettings {

    /* ------------------------------------------------------------------
     * Deployment context path
     * ------------------------------------------------------------------ */

    public static final String MCP_CONTEXT_PATH = "/mcp";

    /* ------------------------------------------------------------------
     * Setting keys for the global MCP feature toggle.
     * ------------------------------------------------------------------ */

    /** Global MCP feature switch. */
    public static final String MCP_FEATURE_SETTING =
            "feature.mcp";

    /** Switch for schema report tools. */
    public static final String MCP_SCHEMA_REPORTS_FEATURE_SETTING =
            "feature.mcp.schemaReports";

    /* ------------------------------------------------------------------
     * Built-in tool configuration.
     * ------------------------------------------------------------------ */

    public static final String MCP_SQL_RUN_ENABLED_SETTING =
            "mcp.tool.sql_run.enabled";

    /**
     * Tool keys follow the pattern mcp.tool.<tool>.<enabled|scope|role>, with six tools of three
     * keys each.
     */
    public static final String MCP_SQL_RUN_SCOPE_SETTING =
            "mcp.tool.sql_run.scope";

    public static final String MCP_SQL_RUN_ROLE_SETTING =
            "mcp.tool.sql_run.role";

    public static final String MCP_SCHEMA_INFORMATION_ENABLED_SETTING =
            "mcp.tool.schema_information.enabled";

    public static final String MCP_SCHEMA_INFORMATION_SCOPE_SETTING =
            "mcp.tool.schema_information.scope";

    public static final String MCP_SCHEMA_INFORMATION_ROLE_SETTING =
            "mcp.tool.schema_information.role";

    public static final String MCP_DATABASE_LIST_ENABLED_SETTING =
            "mcp.tool.database_list.enabled";

    public static final String MCP_DATABASE_LIST_SCOPE_SETTING =
            "mcp.tool.database_list.scope";

    public static final String MCP_DATABASE_LIST_ROLE_SETTING =
            "mcp.tool.database_list.role";

    public static final String MCP_REPORT_LIST_ENABLED_SETTING =
            "mcp.tool.report_list.enabled";

    public static final String MCP_REPORT_LIST_SCOPE_SETTING =
            "mcp.tool.report_list.scope";

    public static final String MCP_REPORT_LIST_ROLE_SETTING =
            "mcp.tool.report_list.role";

    public static final String MCP_REPORT_SQL_ENABLED_SETTING =
            "mcp.tool.report_sql.enabled";

    public static final String MCP_REPORT_SQL_SCOPE_SETTING =
            "mcp.tool.report_sql.scope";

    public static final String MCP_REPORT_SQL_ROLE_SETTING =
            "mcp.tool.report_sql.role";

    public static final String MCP_REPORT_EXECUTE_ENABLED_SETTING =
            "mcp.tool.report_execute.enabled";

    public static final String MCP_REPORT_EXECUTE_SCOPE_SETTING =
            "mcp.tool.report_execute.scope";

    public static final String MCP_REPORT_EXECUTE_ROLE_SETTING =
            "mcp.tool.report_execute.role";

    /**
     * The default access scope URN and database role name for the server as a whole.
     */
    public static final String MCP_SERVER_ACCESS_SCOPE =
            "urn:oracle:dbtools:ords:mcpserver:all";

    public static final String MCP_SERVER_ACCESS_ROLE =
            "ORDS_MCP_SERVER";

    public static final String MCP_PROTECTED_RESOURCE_METADATA_PATH =
            "/.well-known/oauth-protected-resource/mcp";

    public static final String MCP_RESOURCE_NAME =
            "ORDS MCP Server";

    public static final String MCP_JWT_PROFILE_ISSUER_SETTING =
            "mcp.security.jwt.profile.issuer";

    public static final String MCP_JWT_PROFILE_AUDIENCE_SETTING =
            "mcp.security.jwt.profile.audience";

    public static final String MCP_JWT_PROFILE_JWK_URL_SETTING =
            "mcp.security.jwt.profile.jwk.url";

    public static final String MCP_JWT_PROFILE_ROLE_CLAIM_NAME_SETTING =
            "mcp.security.jwt.profile.role.claim.name";

    public static final String MCP_JWT_PROFILE_AUTHORIZATION_SERVER_URL_SETTING =
            "mcp.security.jwt.profile.authorization.server.url";

    public static final String MCP_SCOPE_SETTING =
            "mcp.scope";

    public static final String MCP_ROLE_SETTING =
            "mcp.role";

    /**
     * These database keys use the db. prefix rather than mcp.
     */
    public static final String MCP_DATABASE_AUTHENTICATION_SETTING =
            "db.authentication";

    public static final String MCP_DEEPSEC_TOKEN_ENDPOINT_SETTING =
            "db.access.token.endpoint";

    public static final String MCP_DEEPSEC_CLIENT_ID_SETTING =
            "db.access.client.id";

    public static final String MCP_DEEPSEC_CLIENT_SECRET_SETTING =
            "db.access.client.secret";

    public static final String MCP_DEEPSEC_SCOPE_SETTING =
            "db.access.scope";

    public static final String DATABASE_DESCRIPTION_KEY =
            "db.description";

    /**
     * Keywords used when building JSON Schema draft-07 documents for tool input definitions.
     */
    public static final String JSON_SCHEMA_KEY =
            "$schema";

    public static final String JSON_SCHEMA_DRAFT_07_URI =
            "http://json-schema.org/draft-07/schema#";

    public static final String JSON_SCHEMA_TYPE_KEY =
            "type";

    public static final String JSON_SCHEMA_PROPERTIES_KEY =
            "properties";

    public static final String JSON_SCHEMA_REQUIRED_KEY =
            "required";

    public static final String JSON_SCHEMA_DESCRIPTION_KEY =
            "description";

    public static final String JSON_SCHEMA_DEFAULT_KEY =
            "default";

    public static final String JSON_SCHEMA_OBJECT_TYPE =
            "object";

    public static final String JSON_SCHEMA_STRING_TYPE =
            "string";

    public static final String JSON_SCHEMA_BOOLEAN_TYPE =
            "boolean";

    public static final boolean JSON_SCHEMA_DEFAULT_FALSE =
            false;

    /* ------------------------------------------------------------------
     * Protocol defaults and constants.
     * ------------------------------------------------------------------ */

    public static final String UNKNOWN_MCP_CLIENT =
            "UNKNOWN-MCP-CLIENT";

    public static final String UNKNOWN_LLM_MODEL =
            "UNKNOWN-LLM";

    public static final String READ_ONLY_HINT_KEY =
            "readOnlyHint";

    public static final int MODEL_ARGUMENT_MAXIMUM_LENGTH =
            200;

    /**
     * The JSON-RPC version string placed in protocol messages.
     */
    public static final String JSON_RPC_VERSION =
            "2.0";

    /**
     * The HTTP header that carries the negotiated MCP protocol version.
     */
    public static final String MCP_PROTOCOL_VERSION_HEADER =
            "MCP-Protocol-Version";

    public static final String SUPPORTED_ACCEPT_HEADER =
            "application/json, text/event-stream";

    public static final String MCP_PROTOCOL_VERSION_2025_06_18 =
            "2025-06-18";

    public static final String MCP_PROTOCOL_VERSION_2025_11_25 =
            "2025-11-25";

    /** Supported versions in ascending release order. */
    public static final List<String> SUPPORTED_PROTOCOL_VERSIONS =
            List.of(
                    MCP_PROTOCOL_VERSION_2025_06_18,
                    MCP_PROTOCOL_VERSION_2025_11_25);

    /**
     * Taking index 0 relies on the ascending order, so a new version must be inserted in release
     * order.
     */
    public static final String LOWEST_SUPPORTED_PROTOCOL_VERSION =
            SUPPORTED_PROTOCOL_VERSIONS.get(0);

    /**
     * With the current list of two entries this is index 1, "2025-11-25".
     */
    public static final String LATEST_PROTOCOL_VERSION =
            SUPPORTED_PROTOCOL_VERSIONS.get(SUPPORTED_PROTOCOL_VERSIONS.size() - 1);

    public static boolean isSupportedProtocolVersion(final String protocolVersion) {
        // The null check must come first, because contains(null) on a List.of list throws
        // NullPointerException.
        return protocolVersion != null && SUPPORTED_PROTOCOL_VERSIONS.contains(protocolVersion);
    }

    /**
     * Returns the response version for a requested protocol version.
     *
     * <p>A supported version is returned as is; any other version is
     * negotiated to the latest supported version. Returns null when no
     * version was requested.</p>
     */
    public static String negotiateProtocolVersion(final String requestedVersion) {
        // A missing request version stays null instead of being defaulted. For example,
        // "2025-06-18" returns itself, while an unsupported "2024-11-05" becomes "2025-11-25".
        if (requestedVersion == null) {
            return null;
        }
        return isSupportedProtocolVersion(requestedVersion)
                ? requestedVersion
                : LATEST_PROTOCOL_VERSION;
    }

    /* ------------------------------------------------------------------
     * Helpers.
     * ------------------------------------------------------------------ */

    /**
     * Reports whether the global MCP feature is enabled.
     *
     * <p>The switch defaults to false when it is not set in the global
     * settings.</p>
     */
    public static boolean featureEnabled(final ConfigurationContext configurationContext)
            throws IOException {

        // A null context or null global settings both read as disabled.
        if (configurationContext == null) {
            return false;
        }
        final SecureConfiguration globalSettings =
                configurationContext.globalSettings();
        // An unset key falls back to "false". parseBoolean is true only for "true" in any letter
        // case, so a value such as "yes" or "1" also reads as disabled.
        return globalSettings != null
                && Boolean.parseBoolean(
                        globalSettings.get(MCP_FEATURE_SETTING, Boolean.FALSE.toString()));
    }

    /**
     * The private constructor means no instance can be created; only the static members are used.
     */
    private McpSettings() {
    }
}
