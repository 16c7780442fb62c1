/*
 * Pulls connection details out of a pool's settings or installer parameters into a smaller
 * configuration, and can take a host, port and service name back out of a custom URL.
 * verifyhostname compares a host name with the database server's name and address.
 */
package oracle.dbtools.installer.cli.install;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.conf.ConfigurationMap;

/**
 * The connection details of a pool's settings: its {@code db.connectionType} (basic, tns or
 * customurl, worked out from the settings when not given), the settings of that type and the
 * driver's network folder (oracle.net.tns_admin).
 */
public final class InteractiveConnectionDetails {
    private static final String[] KEYS = { "db.hostname", "db.port", "db.servicename", "db.sid", "db.tnsAliasName",
        "db.tnsDirectory", "db.customURL", "oracle.net.tns_admin" };
    private static final Pattern URL_HOST = Pattern.compile("@(?://)?([^:/?()]+):(\\d+)[/:]([^?]+)");
    /**
     * Matches one (NAME=value) pair of a connect descriptor in any case; SID is read into the same
     * key as SERVICE_NAME.
     */
    private static final Pattern DESCRIPTOR = Pattern.compile("\\((HOST|PORT|SERVICE_NAME|SID)\\s*=\\s*([^)\\s]+)\\)",
            Pattern.CASE_INSENSITIVE);

    private InteractiveConnectionDetails() {
    }

    public static SecureConfiguration getConnectionInfo(SecureConfiguration settings) {
        ConfigurationMap.Builder info = ConfigurationMap.builder();
        for (String key : KEYS) {
            info.add(key, settings.get(key));
        }
        String type = settings.get("db.connectionType");
        // A custom URL wins over a TNS alias, and basic is chosen only when neither is set.
        if (type == null) {
            type = settings.get("db.customURL") != null ? "customurl"
                    : settings.get("db.tnsAliasName") != null ? "tns" : "basic";
        }
        return info.add("db.connectionType", type).build();
    }

    /**
     * The connection details among installer parameters.
     */
    public static SecureConfiguration connectionInfo(SecureConfiguration params) {
        return getConnectionInfo(params);
    }

    /**
     * The host, port and service name (db.hostname, db.port, db.servicename), also out of a
     * custom URL or a connect descriptor.
     */
    public static SecureConfiguration extractHostPortServicename(SecureConfiguration connectionInfo) {
        String url = connectionInfo.get("db.customURL");
        if (url == null) {
            // Without a custom URL the plain settings are used, falling back to the SID when no
            // service name is set.
            return ConfigurationMap.builder().add("db.hostname", connectionInfo.get("db.hostname"))
                    .add("db.port", connectionInfo.get("db.port"))
                    .add("db.servicename", connectionInfo.get("db.servicename") != null
                            ? connectionInfo.get("db.servicename") : connectionInfo.get("db.sid"))
                    .build();
        }
        ConfigurationMap.Builder result = ConfigurationMap.builder();
        Matcher descriptor = DESCRIPTOR.matcher(url);
        // Every pair found is added, in the order it appears in the URL.
        while (descriptor.find()) {
            String name = descriptor.group(1).toUpperCase();
            result.add(name.equals("HOST") ? "db.hostname" : name.equals("PORT") ? "db.port" : "db.servicename",
                    descriptor.group(2));
        }
        Matcher plain = URL_HOST.matcher(url);
        // The plain pattern is tried only on URLs without parentheses, so a descriptor's values
        // are never replaced by it; a URL matching neither gives an empty result.
        if (!url.contains("(") && plain.find()) {
            result.add("db.hostname", plain.group(1)).add("db.port", plain.group(2)).add("db.servicename", plain.group(3));
        }
        return result.build();
    }

    /**
     * Whether the host name is the database server's: its name (also without domain) or its
     * address.
     */
    public static boolean verifyhostname(String dbHostName, String dbIpAddress, String hostName) {
        if (hostName == null) {
            return false;
        }
        // Names compare without case and addresses exactly; failing both, the first labels are
        // compared, so db1.a.b matches DB1 and db1.c.
        return hostName.equalsIgnoreCase(dbHostName) || hostName.equals(dbIpAddress)
                || dbHostName != null && hostName.split("\\.")[0].equalsIgnoreCase(dbHostName.split("\\.")[0]);
    }
}
