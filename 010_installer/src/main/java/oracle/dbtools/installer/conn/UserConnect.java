/*
 * Builds Oracle JDBC connections for a named user from a pool's settings. getConnection prefers an
 * explicit db.url and otherwise derives one with getDBUrl. It then fills the driver properties:
 * the checked user name, an optional password, an optional internal_logon role and a TNS admin
 * folder. getDBUrl and getConnectionFactoryType read each key from the connection details first
 * and from the pool second, through value. Every member is static.
 */
package oracle.dbtools.installer.conn;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;
import java.util.regex.Pattern;

import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.common.install.InstallerException;
import oracle.dbtools.core.secrets.TextSecret;
import oracle.dbtools.installer.cli.InstallCommandLineMessages;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Connections as a named database user, with the JDBC URL made from a pool's connection settings:
 * {@code db.connectionType} basic (db.hostname, db.port, db.servicename or db.sid), tns
 * (db.tnsAliasName, db.tnsDirectory) or customurl (db.customURL).
 */
public final class UserConnect {
    /**
     * An unquoted name starts with a letter followed by letters, digits, _, $ or #; a quoted name
     * is any non-empty text without inner quotes. So scott and "My User" pass, while 1abc and
     * empty text fail.
     */
    private static final Pattern USER_NAME = Pattern.compile("[A-Za-z][A-Za-z0-9_$#]*|\"[^\"]+\"");

    /**
     * How connections are made: by a JDBC URL, or through a cloud wallet.
     */
    public enum ConnectionFactoryType {
        THIN("thin"),
        WALLET("wallet");

        private final String moniker;

        ConnectionFactoryType(String moniker) {
            this.moniker = moniker;
        }

        public String moniker() {
            return moniker;
        }
    }

    private UserConnect() {
    }

    /**
     * Connects as the user to the database that db.url, else the connection settings, name.
     *
     * @param log where the URL is logged, or null
     * @param role the administrative role to connect with, such as SYSDBA, or null
     */
    public static Connection getConnection(Log log, String role, SecureConfiguration params, String user,
            TextSecret password, boolean autoCommit) throws SQLException {
        // The same params are passed as both pool and connection details, so each key is read from
        // that one map.
        String url = params.get("db.url") != null ? params.get("db.url") : getDBUrl(params, params);
        if (log != null) {
            log.fine("Connecting as " + user + " to " + url);
        }
        Properties properties = new Properties();
        // Checked before the driver is called, so a bad name fails with InstallerException and no
        // connection is attempted.
        properties.setProperty("user", checkUsername(user));
        if (password != null) {
            // With no password the property is left out rather than set to empty text.
            properties.setProperty("password", password.toString());
        }
        if (role != null) {
            // A null role connects as an ordinary user, with no internal_logon property.
            properties.setProperty("internal_logon", role);
        }
        // db.tnsDirectory wins over oracle.net.tns_admin; this folder is what lets the driver
        // resolve a tns alias.
        String tnsAdmin = params.get("db.tnsDirectory") != null ? params.get("db.tnsDirectory")
                : params.get("oracle.net.tns_admin");
        if (tnsAdmin != null) {
            properties.setProperty("oracle.net.tns_admin", tnsAdmin);
        }
        Connection connection = DriverManager.getConnection(url, properties);
        // Auto-commit is set explicitly because each caller chooses it per connection.
        connection.setAutoCommit(autoCommit);
        return connection;
    }

    /**
     * The JDBC URL of the connection details, taking what they lack from the pool's settings.
     */
    public static String getDBUrl(SecureConfiguration pool, SecureConfiguration connectionInfo) {
        String type = value(pool, connectionInfo, "db.connectionType");
        // For customurl the stored URL is returned unchanged, without the thin prefix.
        if ("customurl".equals(type)) {
            return value(pool, connectionInfo, "db.customURL");
        }
        if ("tns".equals(type)) {
            // Only the alias follows the @, as in jdbc:oracle:thin:@mydb, so the alias is resolved
            // through the tns_admin folder set at connect time.
            return "jdbc:oracle:thin:@" + value(pool, connectionInfo, "db.tnsAliasName");
        }
        String host = value(pool, connectionInfo, "db.hostname");
        String port = value(pool, connectionInfo, "db.port");
        String service = value(pool, connectionInfo, "db.servicename");
        // Any other type, including none, is treated as basic. Host h, port 1521 and service s
        // give jdbc:oracle:thin:@//h:1521/s; without a service name, the SID form
        // jdbc:oracle:thin:@h:1521:orcl is used.
        return service != null ? "jdbc:oracle:thin:@//" + host + ":" + port + "/" + service
                : "jdbc:oracle:thin:@" + host + ":" + port + ":" + value(pool, connectionInfo, "db.sid");
    }

    public static ConnectionFactoryType getConnectionFactoryType(SecureConfiguration pool,
            SecureConfiguration connectionInfo) {
        // Either wallet key, in either map, selects WALLET; otherwise THIN is used.
        return value(pool, connectionInfo, "db.wallet.zip") != null || value(pool, connectionInfo, "db.wallet.zip.path") != null
                ? ConnectionFactoryType.WALLET : ConnectionFactoryType.THIN;
    }

    /**
     * The user name, trimmed; it must be a database identifier, plain or in double quotes.
     */
    public static String checkUsername(String user) {
        // Null counts as empty text and so fails the pattern; surrounding blanks are dropped, so "
        // scott " becomes scott.
        String name = user == null ? "" : user.trim();
        if (!USER_NAME.matcher(name).matches()) {
            throw new InstallerException(InstallCommandLineMessages.format("ERR_INVALID_USERNAME", name));
        }
        return name;
    }

    private static String value(SecureConfiguration pool, SecureConfiguration connectionInfo, String key) {
        // Only a non-null value in the connection details overrides the pool; a null
        // connectionInfo map falls back entirely to the pool.
        return connectionInfo != null && connectionInfo.get(key) != null ? connectionInfo.get(key) : pool.get(key);
    }
}
