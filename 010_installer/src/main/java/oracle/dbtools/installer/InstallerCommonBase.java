package oracle.dbtools.installer;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Duration;

import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.common.reflect.ClassLoaderResources;
import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.installer.conn.UserConnect;

/**
 * What the installers share: their log, their scripts among the class path resources, the
 * administrator connection, and lifting a pluggable database's lockdown profile while they run.
 */
public abstract class InstallerCommonBase {
    private static final String LOCKDOWN = "pdb.lockdown";

    protected final InstallerLog installerLog;
    protected final ClassLoaderResources clResources = new ClassLoaderResources(InstallerCommonBase.class.getClassLoader());
    private final boolean disableLockdown;

    protected InstallerCommonBase(boolean disableLockdown, InstallerLog installerLog) {
        this.disableLockdown = disableLockdown;
        this.installerLog = installerLog;
    }

    /**
     * A new connection as the administrator (sys.user, sys.password), whose work is committed by
     * the scripts.
     */
    protected Connection getConnection(SecureConfiguration params) throws SQLException {
        return UserConnect.getConnection(installerLog.log(), null, params, params.get("sys.user"),
                params.getSecret("sys.password"), false);
    }

    /**
     * When asked to, and the database has pluggable databases (12 and later), clears the lockdown
     * profile for the run.
     *
     * @return the profile to put back, or null
     */
    protected SecureConfiguration checkDisablePdbLockDown(Connection conn, String dbName, String dbVersion,
            String installType) throws SQLException {
        if (!disableLockdown || (dbVersion != null && Integer.parseInt(dbVersion.split("\\.")[0]) < 12)) {
            return null;
        }
        String profile = null;
        try (Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery("select value from v$parameter where name = 'pdb_lockdown'")) {
            if (rs.next()) {
                profile = rs.getString(1);
            }
        }
        if (profile == null || profile.isEmpty()) {
            return null;
        }
        installerLog.log(InstallerMessages.format("DISABLE_LOCKDOWN", profile, dbName, installType));
        try (Statement stmt = conn.createStatement()) {
            stmt.execute("alter system set pdb_lockdown = '' scope = memory");
        }
        return ConfigurationMap.builder().add(LOCKDOWN, profile).build();
    }

    /**
     * Puts back the lockdown profile that {@link #checkDisablePdbLockDown} cleared.
     */
    protected void checkEnablePdbLockDown(Connection conn, String dbName, SecureConfiguration lockdownMap,
            String installType) throws SQLException {
        if (lockdownMap == null || lockdownMap.get(LOCKDOWN) == null) {
            return;
        }
        String profile = lockdownMap.get(LOCKDOWN);
        installerLog.log(InstallerMessages.format("ENABLE_LOCKDOWN", profile, dbName, installType));
        try (Statement stmt = conn.createStatement()) {
            stmt.execute("alter system set pdb_lockdown = \"" + profile.replace("\"", "\"\"") + "\" scope = memory");
        }
    }

    /**
     * Elapsed milliseconds as hours, minutes, seconds and milliseconds, e.g. 00:01:02.500.
     */
    protected static String formatElapsedTime(long millis) {
        Duration d = Duration.ofMillis(millis);
        return String.format("%02d:%02d:%02d.%03d", d.toHours(), d.toMinutesPart(), d.toSecondsPart(), d.toMillisPart());
    }
}
