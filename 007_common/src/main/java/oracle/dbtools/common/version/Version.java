/*
 * Holds a version string and orders versions by their numeric parts. INSTANCE is read once, when
 * the class is first used, from version.properties beside this class on the class path, and an I/O
 * failure there surfaces as an UncheckedIOException during class initialization.
 */
package oracle.dbtools.common.version;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * A dotted version number such as 26.1.0. INSTANCE is this program's version, written by the build
 * into version.properties.
 */
public final class Version implements Comparable<Version> {

    public static final Version INSTANCE = new Version(buildVersion());

    private final String version;

    public Version(String version) {
        this.version = version;
    }

    public String getVersion() {
        return version;
    }

    /**
     * Compares part by part as numbers; a missing part counts as 0, so 26.1 equals 26.1.0.
     */
    @Override
    public int compareTo(Version other) {
        String[] mine = version.split("\\.");
        String[] theirs = other.version.split("\\.");
        for (int i = 0; i < Math.max(mine.length, theirs.length); i++) {
            // Parts compare as numbers, not as text, so 26.10 is above 26.9; every part must be a
            // decimal integer, or parseInt throws NumberFormatException.
            int c = Integer.compare(part(mine, i), part(theirs, i));
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    @Override
    public String toString() {
        return version;
    }

    private static int part(String[] parts, int i) {
        // Spaces around a part are ignored.
        return i < parts.length ? Integer.parseInt(parts[i].trim()) : 0;
    }

    private static String buildVersion() {
        Properties properties = new Properties();
        // A relative resource name is looked up in the package directory of this class.
        try (InputStream in = Version.class.getResourceAsStream("version.properties")) {
            properties.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // This gives null when the file has no version key.
        return properties.getProperty("version");
    }
}
