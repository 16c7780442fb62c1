/*
 * Maps a project's API key to a canonical App Check provider key by looking up the active
 * application's type in baas_application_metadata. fetchPlatform returns the trimmed, lowercased
 * app_type; resolve maps "web" to "web" and "android" to "and" and builds the key through
 * AppCheckKeyUtils, returning null for any other type. A missing row or a non-hex API key throws
 * IllegalArgumentException, and SQL errors are logged and rethrown.
 */
package oracle.dbtools.baas.appcheck;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Locale;

import oracle.dbtools.plugin.api.logging.Log;

/**
 * Resolves canonical App Check provider keys from BAAS app keys.
 */
public final class AppCheckProviderKeyResolver {
    /**
     * Only rows with active = 1 match, so an inactive application is treated the same as an
     * unknown one.
     */
    private static final String GET_APP_PLATFORM_SQL =
            "select app_type from baas_application_metadata where project_id = ? and app_id = ? and active = 1";

    private final Connection conn;
    private final Log log;

    public AppCheckProviderKeyResolver(Connection conn, Log log) {
        this.conn = conn;
        this.log = log;
    }

    public String resolve(String projectId, String apiKey) throws SQLException {
        String platform = fetchPlatform(projectId, apiKey);
        String providerPlatform;
        if (AppCheckProvider.Platform.WEB.getValue().equals(platform)) {
            providerPlatform = "web";
        } else if (AppCheckProvider.Platform.ANDROID.getValue().equals(platform)) {
            providerPlatform = "and";
        } else {
            providerPlatform = null;
        }
        // providerKeyFor requires apiKey to be 32 hex digits and throws otherwise.
        return providerPlatform == null ? null : AppCheckKeyUtils.providerKeyFor(providerPlatform, apiKey);
    }

    private String fetchPlatform(String projectId, String apiKey) throws SQLException {
        try (PreparedStatement statement = conn.prepareStatement(GET_APP_PLATFORM_SQL)) {
            statement.setString(1, projectId);
            statement.setString(2, apiKey);
            try (ResultSet resultSet = statement.executeQuery()) {
                if (!resultSet.next()) {
                    throw new IllegalArgumentException("Unknown active application");
                }
                String appType = resultSet.getString(1);
                // A null app_type becomes "", which resolve maps to null; " Android " becomes
                // "android".
                return appType == null ? "" : appType.trim().toLowerCase(Locale.ROOT);
            }
        } catch (SQLException e) {
            log.warning(AppCheckMessages.logMessage(
                    AppCheckMessages.Operation.APP_PLATFORM_LOOKUP,
                    AppCheckMessages.Reason.DATABASE_ERROR
            ));
            // The exception is rethrown after logging so the caller can choose the HTTP status.
            throw e;
        }
    }
}
