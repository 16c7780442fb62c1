/*
 * Declares the MCP module's configuration settings. Each private static field pairs a key string
 * from McpSettings, given by @Named, with a definition built through the ConfigurationSetting
 * builder. The class carries @Provides from the plugin dependency-injection API. Each built-in
 * tool has three settings: enabled, scope and role. These come from three shared helpers, so every
 * tool gets the same default and description. Static initializers may call those helpers even
 * though they are declared further down, because static methods exist before any field is
 * initialized.
 */
package oracle.dbtools.ords.mcp;

import jakarta.inject.Named;

import oracle.dbtools.core.secrets.TextSecret;
import oracle.dbtools.plugin.api.conf.ConfigurationSetting;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Setting declarations for MCP.
 */
@Provides
public abstract class McpFeatureSettings {

    /**
     * The private constructor on an abstract class means no instance can be created and no outside
     * class can extend it; only the static declarations matter.
     */
    private McpFeatureSettings() {
    }

    /**
     * The global feature switch defaults to false and is marked global(true).
     * McpSettings.featureEnabled reads this same key from the global settings with its own false
     * fallback, so the two defaults must change together.
     */
    @Named(McpSettings.MCP_FEATURE_SETTING)
    private static final ConfigurationSetting MCP_FEATURE_SETTING =
            ConfigurationSetting.setting(false, McpMessages.from("MCP_FEATURE_SETTING_DESCRIPTION"))
                    .modify().global(true).build();

    /**
     * The schema-reports switch also defaults to false, but it is not marked global, unlike the
     * main feature switch.
     */
    @Named(McpSettings.MCP_SCHEMA_REPORTS_FEATURE_SETTING)
    private static final ConfigurationSetting MCP_SCHEMA_REPORTS_FEATURE_SETTING =
            ConfigurationSetting.setting(false, McpMessages.from("MCP_SCHEMA_REPORTS_FEATURE_SETTING_DESCRIPTION"))
                    .modify().build();

    /**
     * Each tool's enabled setting comes from enabledToolSetting and defaults to true, so a tool
     * stays on unless configured false. Its scope and role settings have only a description and no
     * default value.
     */
    @Named(McpSettings.MCP_SQL_RUN_ENABLED_SETTING)
    private static final ConfigurationSetting MCP_SQL_RUN_ENABLED_SETTING = enabledToolSetting();

    @Named(McpSettings.MCP_SQL_RUN_SCOPE_SETTING)
    private static final ConfigurationSetting MCP_SQL_RUN_SCOPE_SETTING = scopeToolSetting();

    @Named(McpSettings.MCP_SQL_RUN_ROLE_SETTING)
    private static final ConfigurationSetting MCP_SQL_RUN_ROLE_SETTING = roleToolSetting();

    @Named(McpSettings.MCP_SCHEMA_INFORMATION_ENABLED_SETTING)
    private static final ConfigurationSetting MCP_SCHEMA_INFORMATION_ENABLED_SETTING = enabledToolSetting();

    @Named(McpSettings.MCP_SCHEMA_INFORMATION_SCOPE_SETTING)
    private static final ConfigurationSetting MCP_SCHEMA_INFORMATION_SCOPE_SETTING = scopeToolSetting();

    @Named(McpSettings.MCP_SCHEMA_INFORMATION_ROLE_SETTING)
    private static final ConfigurationSetting MCP_SCHEMA_INFORMATION_ROLE_SETTING = roleToolSetting();

    @Named(McpSettings.MCP_DATABASE_LIST_ENABLED_SETTING)
    private static final ConfigurationSetting MCP_DATABASE_LIST_ENABLED_SETTING = enabledToolSetting();

    @Named(McpSettings.MCP_DATABASE_LIST_SCOPE_SETTING)
    private static final ConfigurationSetting MCP_DATABASE_LIST_SCOPE_SETTING = scopeToolSetting();

    @Named(McpSettings.MCP_DATABASE_LIST_ROLE_SETTING)
    private static final ConfigurationSetting MCP_DATABASE_LIST_ROLE_SETTING = roleToolSetting();

    @Named(McpSettings.MCP_REPORT_LIST_ENABLED_SETTING)
    private static final ConfigurationSetting MCP_REPORT_LIST_ENABLED_SETTING = enabledToolSetting();

    @Named(McpSettings.MCP_REPORT_LIST_SCOPE_SETTING)
    private static final ConfigurationSetting MCP_REPORT_LIST_SCOPE_SETTING = scopeToolSetting();

    @Named(McpSettings.MCP_REPORT_LIST_ROLE_SETTING)
    private static final ConfigurationSetting MCP_REPORT_LIST_ROLE_SETTING = roleToolSetting();

    @Named(McpSettings.MCP_REPORT_SQL_ENABLED_SETTING)
    private static final ConfigurationSetting MCP_REPORT_SQL_ENABLED_SETTING = enabledToolSetting();

    @Named(McpSettings.MCP_REPORT_SQL_SCOPE_SETTING)
    private static final ConfigurationSetting MCP_REPORT_SQL_SCOPE_SETTING = scopeToolSetting();

    @Named(McpSettings.MCP_REPORT_SQL_ROLE_SETTING)
    private static final ConfigurationSetting MCP_REPORT_SQL_ROLE_SETTING = roleToolSetting();

    /**
     * Every call to a helper builds a separate setting instance, so no two keys share one
     * ConfigurationSetting object.
     */
    @Named(McpSettings.MCP_REPORT_EXECUTE_ENABLED_SETTING)
    private static final ConfigurationSetting MCP_REPORT_EXECUTE_ENABLED_SETTING = enabledToolSetting();

    @Named(McpSettings.MCP_REPORT_EXECUTE_SCOPE_SETTING)
    private static final ConfigurationSetting MCP_REPORT_EXECUTE_SCOPE_SETTING = scopeToolSetting();

    @Named(McpSettings.MCP_REPORT_EXECUTE_ROLE_SETTING)
    private static final ConfigurationSetting MCP_REPORT_EXECUTE_ROLE_SETTING = roleToolSetting();

    /**
     * The five JWT profile settings (issuer, audience, JWK URL, role claim name, authorization
     * server URL) are all global(true) with no default value.
     */
    @Named(McpSettings.MCP_JWT_PROFILE_ISSUER_SETTING)
    private static final ConfigurationSetting MCP_JWT_PROFILE_ISSUER_SETTING =
            ConfigurationSetting.setting()
                    .description(McpMessages.from("MCP_JWT_PROFILE_ISSUER_SETTING_DESCRIPTION"))
                    .global(true)
                    .build();

    @Named(McpSettings.MCP_JWT_PROFILE_AUDIENCE_SETTING)
    private static final ConfigurationSetting MCP_JWT_PROFILE_AUDIENCE_SETTING =
            ConfigurationSetting.setting()
                    .description(McpMessages.from("MCP_JWT_PROFILE_AUDIENCE_SETTING_DESCRIPTION"))
                    .global(true)
                    .build();

    @Named(McpSettings.MCP_JWT_PROFILE_JWK_URL_SETTING)
    private static final ConfigurationSetting MCP_JWT_PROFILE_JWK_URL_SETTING =
            ConfigurationSetting.setting()
                    .description(McpMessages.from("MCP_JWT_PROFILE_JWK_URL_SETTING_DESCRIPTION"))
                    .global(true)
                    .build();

    @Named(McpSettings.MCP_JWT_PROFILE_ROLE_CLAIM_NAME_SETTING)
    private static final ConfigurationSetting MCP_JWT_PROFILE_ROLE_CLAIM_NAME_SETTING =
            ConfigurationSetting.setting()
                    .description(McpMessages.from("MCP_JWT_PROFILE_ROLE_CLAIM_NAME_SETTING_DESCRIPTION"))
                    .global(true)
                    .build();

    @Named(McpSettings.MCP_JWT_PROFILE_AUTHORIZATION_SERVER_URL_SETTING)
    private static final ConfigurationSetting MCP_JWT_PROFILE_AUTHORIZATION_SERVER_URL_SETTING =
            ConfigurationSetting.setting()
                    .description(McpMessages.from("MCP_JWT_PROFILE_AUTHORIZATION_SERVER_URL_SETTING_DESCRIPTION"))
                    .global(true)
                    .build();

    /**
     * The module-wide scope and role settings have descriptions but no default, and they are not
     * marked global.
     */
    @Named(McpSettings.MCP_SCOPE_SETTING)
    private static final ConfigurationSetting MCP_SCOPE_SETTING =
            ConfigurationSetting.setting()
                    .description(McpMessages.from("MCP_SCOPE_SETTING_DESCRIPTION"))
                    .build();

    @Named(McpSettings.MCP_ROLE_SETTING)
    private static final ConfigurationSetting MCP_ROLE_SETTING =
            ConfigurationSetting.setting()
                    .description(McpMessages.from("MCP_ROLE_SETTING_DESCRIPTION"))
                    .build();

    /**
     * Uses the type-and-default form, with McpDatabaseAuthentication as the value type and
     * PASSWORD as the default; no description is attached.
     */
    @Named(McpSettings.MCP_DATABASE_AUTHENTICATION_SETTING)
    private static final ConfigurationSetting MCP_DATABASE_AUTHENTICATION_SETTING =
            ConfigurationSetting.setting(
                    McpDatabaseAuthentication.class,
                    McpDatabaseAuthentication.PASSWORD);

    /**
     * The db.access settings for the token endpoint, client id and scope are declared with neither
     * description nor default.
     */
    @Named(McpSettings.MCP_DEEPSEC_TOKEN_ENDPOINT_SETTING)
    private static final ConfigurationSetting MCP_DEEPSEC_TOKEN_ENDPOINT_SETTING =
            ConfigurationSetting.setting()
                    .build();

    @Named(McpSettings.MCP_DEEPSEC_CLIENT_ID_SETTING)
    private static final ConfigurationSetting MCP_DEEPSEC_CLIENT_ID_SETTING =
            ConfigurationSetting.setting()
                    .build();

    /**
     * The client secret is marked secure and typed as TextSecret, so its value is handled as a
     * secret type rather than a plain string.
     */
    @Named(McpSettings.MCP_DEEPSEC_CLIENT_SECRET_SETTING)
    private static final ConfigurationSetting MCP_DEEPSEC_CLIENT_SECRET_SETTING =
            ConfigurationSetting.setting()
                    .secure(true)
                    .type(TextSecret.class)
                    .build();

    @Named(McpSettings.MCP_DEEPSEC_SCOPE_SETTING)
    private static final ConfigurationSetting MCP_DEEPSEC_SCOPE_SETTING =
            ConfigurationSetting.setting()
                    .build();

    /**
     * The field name differs from its key constant; the key it registers is
     * DATABASE_DESCRIPTION_KEY, the string "db.description".
     */
    @Named(McpSettings.DATABASE_DESCRIPTION_KEY)
    private static final ConfigurationSetting MCP_DB_DESCRIPTION =
            ConfigurationSetting.setting()
                    .description(McpMessages.from("MCP_DB_DESCRIPTION"))
                    .build();

    /**
     * Builds a true-defaulted boolean setting with the shared tool-enabled description. It follows
     * the same setting(default, description).modify().build() pattern as the feature switches,
     * minus global(true).
     */
    private static ConfigurationSetting enabledToolSetting() {
        return ConfigurationSetting.setting(true, McpMessages.from("MCP_TOOL_ENABLED_SETTING_DESCRIPTION"))
                .modify()
                .build();
    }

    /**
     * Builds a description-only setting with the shared tool-scope text; there is no default, so
     * an unset key yields no value.
     */
    private static ConfigurationSetting scopeToolSetting() {
        return ConfigurationSetting.setting()
                .description(McpMessages.from("MCP_TOOL_SCOPE_SETTING_DESCRIPTION"))
                .build();
    }

    /**
     * Builds a description-only setting with the shared tool-role text and no default.
     */
    private static ConfigurationSetting roleToolSetting() {
        return ConfigurationSetting.setting()
                .description(McpMessages.from("MCP_TOOL_ROLE_SETTING_DESCRIPTION"))
                .build();
    }
}
