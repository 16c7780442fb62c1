package oracle.dbtools.installer;

/**
 * Snapshot of a generic database feature's stored version and lifecycle state.
 *
 * @param version content version, or null when the feature is absent
 * @param status lifecycle state, or null when the feature is absent
 */
public record GenericSchemaState(String version, GenericSchemaState.Status status) {

    /**
     * Lifecycle states written into a generic feature state table.
     */
    public enum Status {
        /**
         * The feature is available.
         */
        AVAILABLE,
        /**
         * The feature is not available.
         */
        UNAVAILABLE,
        /**
         * Install is running or did not finish.
         */
        INSTALLING,
        /**
         * Upgrade is running or did not finish.
         */
        UPGRADING,
        /**
         * Validate is running or did not finish.
         */
        VALIDATING,
        /**
         * Uninstall is running or did not finish.
         */
        UNINSTALLING,
        /**
         * An install failed.
         */
        INSTALL_ERROR,
        /**
         * An upgrade failed.
         */
        UPGRADE_ERROR,
        /**
         * A validate/repair failed.
         */
        VALIDATE_ERROR,
        /**
         * An uninstall failed.
         */
        UNINSTALL_ERROR,
    }

    /**
     * Requires version and status to be both present or both absent, and validates a present version.
     */
    public GenericSchemaState {
        // Version and status must both be present or both be absent, e.g. ("1.2", null) is
        // rejected.
        if ((version == null) != (status == null)) {
            throw new IllegalArgumentException(InstallerMessages.get("ERR_GENERIC_INVALID_SCHEMA_STATE"));
        }
        // A present version must follow GenericVersionFormat so that stored versions can be
        // compared numerically.
        if (version != null) {
            GenericVersionFormat.validate(version);
        }
    }

    /** @return state representing an absent installation. */
    public static GenericSchemaState empty() {
        // Both fields are null, the only allowed pairing without a status.
        return new GenericSchemaState(null, null);
    }
}
