package oracle.dbtools.oauth.jwt.profile.common.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.dbtools.plugin.api.logging.Log;

public final class JWTProfileSettingsUtils {
    /**
     * The schema's names that each setting's values must be among: scopes are privileges.
     */
    private static final Map<String, String> DEFINED = Map.of(
            "security.jwt.profile.allowed.scopes", "select name from ords_metadata.user_ords_privileges",
            "security.jwt.profile.allowed.roles", "select name from ords_metadata.user_ords_roles");

    private JWTProfileSettingsUtils() {
    }

    /**
     * The entries of a comma-separated setting, trimmed, without empty ones; empty for null.
     */
    public static List<String> toList(String value) {
        List<String> list = new ArrayList<>();
        if (value != null) {
            for (String entry : value.split(",")) {
                if (!entry.isBlank()) {
                    list.add(entry.trim());
                }
            }
        }
        return list;
    }

    /**
     * The configured allowed scopes and roles that the connection's schema defines, by setting. A
     * setting that is not configured stays null: nothing is restricted.
     * @param logDropped whether to log the configured values that the schema does not define
     */
    public static Map<String, List<String>> effectiveAllowedValues(Connection conn, Log log, Map<String, String> configured,
            boolean logDropped) throws SQLException {
        Map<String, List<String>> effective = new LinkedHashMap<>();
        for (Map.Entry<String, String> setting : configured.entrySet()) {
            List<String> values = setting.getValue() == null ? null : toList(setting.getValue());
            if (values != null && DEFINED.containsKey(setting.getKey())) {
                Set<String> defined = new HashSet<>();
                try (PreparedStatement stmt = conn.prepareStatement(DEFINED.get(setting.getKey()));
                        ResultSet rs = stmt.executeQuery()) {
                    while (rs.next()) {
                        defined.add(rs.getString(1));
                    }
                }
                for (String value : List.copyOf(values)) {
                    if (!defined.contains(value)) {
                        values.remove(value);
                        if (logDropped) {
                            log.fine(setting.getKey() + ": the schema does not define " + value);
                        }
                    }
                }
            }
            effective.put(setting.getKey(), values);
        }
        return effective;
    }
}
