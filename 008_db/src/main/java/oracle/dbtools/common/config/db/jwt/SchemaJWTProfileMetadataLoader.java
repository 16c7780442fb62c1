/*
 * Queries the JWT profile view over the connection named ords and turns the first row into a
 * SchemaJWTProfileMetadata. When the view has no rows it returns the shared ABSENT value instead.
 * The two optional columns are read only after the result set's column labels show that they
 * exist, so older schemas do not fail with an unknown column.
 */
package oracle.dbtools.common.config.db.jwt;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Reads the JWT profile of the connection's schema. Schemas of older releases lack the
 * {@code role_claim_name} and {@code authorization_server_url} columns; those values are then
 * null.
 */
@Provides
public class SchemaJWTProfileMetadataLoader {
    private static final String SQL = "select * from ords_metadata.user_ords_jwt_profile";

    private final Log log;
    private final Connection conn;

    @Inject
    public SchemaJWTProfileMetadataLoader(Log log, @Named("ords") Connection conn) {
        this.log = log;
        this.conn = conn;
    }

    public SchemaJWTProfileMetadata load() throws SQLException {
        // The statement and the result set are closed on every path, including the early return.
        try (PreparedStatement stmt = conn.prepareStatement(SQL); ResultSet rs = stmt.executeQuery()) {
            if (!rs.next()) {
                log.fine("The schema has no JWT profile");
                return SchemaJWTProfileMetadata.ABSENT;
            }
            ResultSetMetaData meta = rs.getMetaData();
            Set<String> columns = new HashSet<>();
            for (int i = 1; i <= meta.getColumnCount(); i++) {
                // Labels are lower-cased with the root locale, so neither the driver's letter case
                // nor the default locale, such as Turkish with its dotless i, affects the lookup.
                columns.add(meta.getColumnLabel(i).toLowerCase(Locale.ROOT));
            }
            // Only the first row is read, and any further rows are ignored.
            return new SchemaJWTProfileMetadata(rs.getString("jwk_url"), rs.getString("issuer"), rs.getString("audience"),
                    rs.getBigDecimal("allowed_skew"), rs.getBigDecimal("allowed_age"),
                    columns.contains("role_claim_name") ? rs.getString("role_claim_name") : null,
                    columns.contains("authorization_server_url") ? rs.getString("authorization_server_url") : null);
        }
    }
}
