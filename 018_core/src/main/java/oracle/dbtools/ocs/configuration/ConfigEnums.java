/*
 * Groups configuration enums in a holder class that cannot be instantiated.
 */
package oracle.dbtools.ocs.configuration;

import java.util.Locale;

/**
 * Enumerations of the configuration.
 */
public final class ConfigEnums {
    private ConfigEnums() {
    }

    /**
     * The kind of database object that a REST-enabled module publishes.
     */
    public enum DatabaseObjectType {
        TABLE, VIEW, MVIEW, DUALITYVIEW, PACKAGE, PROCEDURE, FUNCTION;

        /**
         * The type for the metadata's name of it, in any case; IllegalArgumentException for an unknown name.
         */
        public static DatabaseObjectType forValue(String value) {
            // Trims and upper-cases with the root locale, so " mview " gives MVIEW whatever the
            // default locale; a null value throws NullPointerException.
            return valueOf(value.trim().toUpperCase(Locale.ROOT));
        }
    }
}
