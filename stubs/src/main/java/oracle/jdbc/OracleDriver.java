package oracle.jdbc;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.file.Path;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the database maker's JDBC driver: takes {@code jdbc:oracle:thin:} URLs and hands
 * them on to an H2 file database in Oracle mode. The database is named by the URL's service name or
 * SID (from an easy-connect URL or a connect descriptor) and kept in the folder
 * {@code standin/} under the connection property {@code oracle.net.tns_admin}. Only hosts of this
 * machine are reachable. Connections and statements unwrap to and cast to the driver's
 * {@code Oracle*} types; members that H2 lacks fail with {@link SQLFeatureNotSupportedException}.
 * PL/SQL and the database-side packages are not there, so H2 answers them with its own error.
 */
public class OracleDriver implements Driver {
    public static final String TNS_ADMIN = "oracle.net.tns_admin";

    private static final String PREFIX = "jdbc:oracle:thin:";

    private static final Pattern EASY_CONNECT =
            Pattern.compile("(?://)?([^:/?]+)(?::(\\d+))?(?:[/:]([^:/?]+))?.*");

    private static final Driver H2 = new org.h2.Driver();

    static {
        try {
            DriverManager.registerDriver(new OracleDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        String target = url.substring(url.indexOf('@') + 1).trim();
        String host;
        String name;
        if (target.startsWith("(")) {
            host = value(target, "HOST");
            name = value(target, "SERVICE_NAME");
            name = name == null ? value(target, "SID") : name;
        } else {
            Matcher m = EASY_CONNECT.matcher(target);
            host = m.matches() ? m.group(1) : null;
            name = m.matches() ? m.group(3) : null;
        }
        if (name == null) {
            throw new SQLException("ORA-12154: Cannot connect to database. Could not resolve the connect identifier "
                    + target, "08006", 12154);
        }
        if (host != null && !local(host)) {
            throw new SQLException("IO Error: The Network Adapter could not establish the connection to host "
                    + host, "08006", 17002);
        }
        Path file = Path.of(info.getProperty(TNS_ADMIN, ""), "standin",
                name.toLowerCase().replaceAll("[^a-z0-9_.-]", "_")).toAbsolutePath();
        Properties login = new Properties();
        for (String key : new String[] {"user", "password"}) {
            if (info.getProperty(key) != null) {
                login.setProperty(key, info.getProperty(key));
            }
        }
        return wrap(H2.connect("jdbc:h2:file:" + file + ";MODE=Oracle;AUTO_SERVER=TRUE", login), OracleConnection.class);
    }

    private static String value(String descriptor, String key) {
        Matcher m = Pattern.compile("(?i)\\(\\s*" + key + "\\s*=\\s*([^)\\s]+)").matcher(descriptor);
        return m.find() ? m.group(1) : null;
    }

    private static boolean local(String host) {
        try {
            InetAddress address = InetAddress.getByName(host);
            return address.isLoopbackAddress() || NetworkInterface.getByInetAddress(address) != null;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * A proxy of the given type over an H2 object; the statements it makes are wrapped the same way.
     */
    static <T> T wrap(Object target, Class<T> type) {
        return type.cast(Proxy.newProxyInstance(OracleDriver.class.getClassLoader(), new Class<?>[] {type},
                (proxy, method, args) -> {
                    String name = method.getName();
                    if ((name.equals("unwrap") || name.equals("isWrapperFor")) && ((Class<?>) args[0]).isInstance(proxy)) {
                        return name.equals("unwrap") ? proxy : Boolean.TRUE;
                    }
                    if (!method.getDeclaringClass().isInstance(target)) {
                        throw new SQLFeatureNotSupportedException(name + " is not supported by the database stand-in");
                    }
                    Object result;
                    try {
                        result = method.invoke(target, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                    if (result instanceof CallableStatement) {
                        return wrap(result, OracleCallableStatement.class);
                    }
                    return result instanceof PreparedStatement ? wrap(result, OraclePreparedStatement.class) : result;
                }));
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(PREFIX);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 23;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() {
        return Logger.getLogger(OracleDriver.class.getName());
    }
}
