package oracle.dbtools.installer.api;

/**
 * What an installer run is for.
 */
public enum InstallType {
    /** Install or upgrade the Fusabase schema. */
    INSTALL_BAAS,
    /** Uninstall the Fusabase schema. */
    UNINSTALL_BAAS,
    /** Install into an Autonomous Database. */
    INSTALL_ADB
}
