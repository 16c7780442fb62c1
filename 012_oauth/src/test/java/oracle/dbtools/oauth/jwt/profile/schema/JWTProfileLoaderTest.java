/*
 * Builds a configuration directory with a default pool and global JWT and JWKS settings, then
 * starts the application services on it. It checks that the schema's JWT profile loader fails
 * before its metadata table exists and then reads the profile row once the table is there. The
 * expected profile mixes both sources: the row's skew of 30 replaces the global 60, while the
 * row's null age leaves the global one hour in place.
 */
package oracle.dbtools.oauth.jwt.profile.schema;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import oracle.dbtools.common.di.Services;
import oracle.dbtools.common.ucp.UniversalConnectionPools;
import oracle.dbtools.entrypoint.Entrypoint;
import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.oauth.jwt.profile.common.JWTProfile;
import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.plugin.api.types.TypeReflections;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JWTProfileLoaderTest {
    private static final String JWKS = "https://idp.example.com/jwks";

    @Test
    void theSchemaProfileIsLoadedFromItsMetadata(@TempDir Path config) throws Exception {
        Files.createDirectories(config.resolve("global"));
        Files.createDirectories(config.resolve("databases/default"));
        Files.copy(Path.of("stubs/config/databases/default/pool.xml"), config.resolve("databases/default/pool.xml"));
        Properties settings = new Properties();
        // The JWKS URL appears both here in the allowed URLs and in the profile row, which is why
        // the loaded profile is expected to be ADMIN_CONTROLLED.
        for (String[] s : new String[][] {{"security.jwt.allowed.skew", "60"}, {"security.jwt.allowed.age", "1h"},
                {"security.jwks.size", "100"}, {"security.jwks.connection.timeout", "5"}, {"security.jwks.read.timeout", "5"},
                {"security.jwks.allowed.urls", JWKS}}) {
            settings.setProperty(s[0], s[1]);
        }
        try (OutputStream out = Files.newOutputStream(config.resolve("global/settings.xml"))) {
            settings.storeToXML(out, null);
        }
        Services application = Entrypoint.services(TypeReflections.discover(getClass().getClassLoader()), config);
        try (Connection conn = application.acquire(UniversalConnectionPools.class).connection("default")) {
            // The loader comes from a child scope named "ords" that is bound to this connection,
            // so it queries through the same connection as the statements below.
            JWTProfileLoader loader = application.child().named("ords", conn).build().acquire(JWTProfileLoader.class);
            // the stand-in has no metadata schema
            assertThrows(InternalServerException.class, loader::call);
            // Creates the schema and table on the same connection the loader uses, so the next
            // call to the loader sees them.
            try (Statement stmt = conn.createStatement()) {
                stmt.execute("create schema ords_metadata");
                stmt.execute("create table ords_metadata.user_ords_jwt_profile (jwk_url varchar2(400), issuer varchar2(400),"
                        + " audience varchar2(400), allowed_skew number, allowed_age number)");
                // The columns are jwk_url, issuer, audience, allowed_skew and allowed_age. The
                // null age is what lets the global setting show through.
                stmt.execute("insert into ords_metadata.user_ords_jwt_profile values ('" + JWKS + "', 'idp', 'app', 30, null)");
            }
            JWTProfile profile = loader.call();
            assertEquals(JWTProfile.JWKURLTrustMode.ADMIN_CONTROLLED, profile.trustMode());
            assertEquals(new TimeDuration(30, TimeUnit.SECONDS), profile.allowedSkew());
            assertEquals(new TimeDuration(1, TimeUnit.HOURS), profile.allowedAge());
        }
    }
}
