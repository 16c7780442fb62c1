/*
 * Tests that a settings file in the configuration folder changes the caches' settings, and that
 * absent settings leave the declared defaults. The helper writes the properties as XML into the
 * global settings file and then starts services from the folder.
 */
package oracle.dbtools.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import oracle.dbtools.entrypoint.Entrypoint;
import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.plugin.api.types.TypeReflections;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CacheConfigurationsTest {
    @TempDir
    Path config;

    private CacheConfigurations caches(Properties settings) throws Exception {
        // The global subfolder must exist before the settings file can be written into it.
        Files.createDirectories(config.resolve("global"));
        try (OutputStream out = Files.newOutputStream(config.resolve("global/settings.xml"))) {
            settings.storeToXML(out, null);
        }
        TypeReflections types = TypeReflections.discover(getClass().getClassLoader());
        return Entrypoint.services(types, config).acquire(CacheConfigurations.class);
    }

    @Test
    void settingsOfTheConfigurationFolderChangeTheCaches() throws Exception {
        Properties settings = new Properties();
        // The metadata timeout and enabled flag reach the privileges cache, and the jwks size
        // reaches the jwkState cache.
        settings.setProperty("cache.metadata.timeout", "7s");
        settings.setProperty("cache.metadata.enabled", "false");
        settings.setProperty("cache.metadata.jwks.maximumSize", "3");
        CacheConfigurations caches = caches(settings);
        assertEquals(new TimeDuration(7, TimeUnit.SECONDS), caches.privileges().expireAfterWrite());
        assertFalse(caches.privileges().enabled());
        // maximumSize() returns a Long, so the expected value is written as the long 3L.
        assertEquals(3L, caches.jwkState().maximumSize());
        // the global timeout does not reach the servlets cache
        assertEquals(null, caches.dispatchableServlets().expireAfterWrite());
    }

    @Test
    void absentSettingsLeaveTheDeclaredDefaults() throws Exception {
        CacheConfigurations caches = caches(new Properties());
        // With no settings, privileges expire 5 seconds after a write and jwkState holds up to
        // 10000 entries.
        assertEquals(new TimeDuration(5, TimeUnit.SECONDS), caches.privileges().expireAfterWrite());
        assertEquals(10000L, caches.jwkState().maximumSize());
    }
}
