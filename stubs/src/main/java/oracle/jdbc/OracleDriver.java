package oracle.jdbc;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.file.Path;
import java.sql.Array;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.h2.tools.SimpleResultSet;

/**
 * Stand-in for the database maker's JDBC driver: takes {@code jdbc:oracle:thin:} URLs and hands
 * them on to an H2 file database in Oracle mode. The database is named by the URL's service name or
 * SID (from an easy-connect URL or a connect descriptor) and kept in the folder
 * {@code standin/} under the connection property {@code oracle.net.tns_admin}. Only hosts of this
 * machine are reachable. Connections and statements unwrap to and cast to the driver's
 * {@code Oracle*} types; members that H2 lacks fail with {@link SQLFeatureNotSupportedException}.
 * PL/SQL and the database-side packages are not there, so H2 answers them with its own error. A
 * query's cursor expression, {@code cursor(select ...) alias}, runs as an H2 array of rows, and its
 * column gives them as a nested {@link ResultSet} with the subquery's column names.
 */
public class OracleDriver implements Driver {
    public static final String TNS_ADMIN = "oracle.net.tns_admin";

    private static final String PREFIX = "jdbc:oracle:thin:";

    private static final Pattern EASY_CONNECT =
            Pattern.compile("(?://)?([^:/?]+)(?::(\\d+))?(?:[/:]([^:/?]+))?.*");

    private static final Driver H2 = new org.h2.Driver();

    private static final Pattern CURSOR = Pattern.compile("(?i)\\bcursor\\s*\\(\\s*select\\b");
    private static final Pattern FROM = Pattern.compile("(?i)\\bfrom\\b");
    private static final Pattern COMMA = Pattern.compile(",");
    private static final Pattern CLOSE = Pattern.compile("\\)");
    private static final Pattern ALIAS = Pattern.compile("(?i)\\s*(?:as\\s+)?\"?(\\w+)");
    private static final Pattern COLUMN = Pattern.compile("(?s)(?:.*\\s(?:(?i)as\\s+)?|(?:\\w+\\.)*)\"?(\\w+)\"?");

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
            // A bare alias such as @mydb matches here with mydb as host and no name, so it ends in
            // ORA-12154. The real driver would look the alias up in tnsnames.ora under
            // oracle.net.tns_admin.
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
        // Only user and password reach H2, and every other connection property is dropped. The
        // real driver acts on many more of them.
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
        return wrap(target, type, Map.of());
    }

    /**
     * @param cursors the column names of each cursor expression of the statement's query, by the
     *        cursor's alias in upper case
     */
    private static <T> T wrap(Object target, Class<T> type, Map<String, List<String>> cursors) {
        return type.cast(Proxy.newProxyInstance(OracleDriver.class.getClassLoader(), new Class<?>[] {type},
                (proxy, method, args) -> {
                    String name = method.getName();
                    if ((name.equals("unwrap") || name.equals("isWrapperFor")) && ((Class<?>) args[0]).isInstance(proxy)) {
                        return name.equals("unwrap") ? proxy : Boolean.TRUE;
                    }
                    if (!method.getDeclaringClass().isInstance(target)) {
                        throw new SQLFeatureNotSupportedException(name + " is not supported by the database stand-in");
                    }
                    Map<String, List<String>> columns = cursors;
                    if (name.equals("prepareStatement") && CURSOR.matcher((String) args[0]).find()) {
                        columns = new HashMap<>();
                        args = args.clone();
                        args[0] = cursors((String) args[0], columns);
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
                    if (result instanceof PreparedStatement) {
                        return wrap(result, OraclePreparedStatement.class, columns);
                    }
                    if (result instanceof ResultSet && !columns.isEmpty()) {
                        return wrap(result, ResultSet.class, columns);
                    }
                    if (result instanceof Array && name.equals("getObject") && target instanceof ResultSet) {
                        String column = args[0] instanceof String ? (String) args[0]
                                : ((ResultSet) target).getMetaData().getColumnLabel((Integer) args[0]);
                        List<String> names = columns.get(column.toUpperCase(Locale.ROOT));
                        return names == null ? result : rows((Array) result, names);
                    }
                    return result;
                }));
    }

    /**
     * The query with each cursor expression as an array of rows of its subquery's select list;
     * the names of each one's columns are put in the map by its alias.
     */
    private static String cursors(String sql, Map<String, List<String>> columns) {
        StringBuilder query = new StringBuilder();
        int done = 0;
        Matcher cursor = CURSOR.matcher(sql);
        while (cursor.find(done)) {
            int select = cursor.end();
            int from = find(sql, select, FROM);
            int close = find(sql, from, CLOSE);
            List<String> names = new ArrayList<>();
            for (int item = select, comma; item < from; item = comma + 1) {
                comma = Math.min(find(sql, item, COMMA), from);
                Matcher column = COLUMN.matcher(sql.substring(item, comma).strip());
                names.add((column.matches() ? column.group(1) : sql.substring(item, comma).strip()).toUpperCase(Locale.ROOT));
            }
            Matcher alias = ALIAS.matcher(sql).region(close + 1, sql.length());
            columns.put(alias.lookingAt() ? alias.group(1).toUpperCase(Locale.ROOT) : "", names);
            query.append(sql, done, cursor.start()).append("array(select row(").append(sql, select, from).append(") ")
                    .append(sql, from, close + 1);
            done = close + 1;
        }
        return query.append(sql.substring(done)).toString();
    }

    /**
     * Where the token first stands in the text from the index on, outside parentheses and quotes;
     * the text's length when nowhere.
     */
    private static int find(String text, int from, Pattern token) {
        Matcher m = token.matcher(text).useTransparentBounds(true);
        int depth = 0;
        boolean quoted = false;
        for (int i = from; i < text.length(); i++) {
            char c = text.charAt(i);
            if (!quoted && depth == 0 && m.region(i, text.length()).lookingAt()) {
                return i;
            }
            if (c == '\'') {
                quoted = !quoted;
            } else if (!quoted && c == '(') {
                depth++;
            } else if (!quoted && c == ')') {
                depth--;
            }
        }
        return text.length();
    }

    /**
     * The rows of a cursor expression's array as a result set with the cursor's column names.
     */
    private static ResultSet rows(Array array, List<String> names) throws SQLException {
        List<Object[]> values = new ArrayList<>();
        int[] types = new int[names.size()];
        Arrays.fill(types, Types.VARCHAR);
        try (ResultSet elements = array.getResultSet()) {
            while (elements.next()) {
                try (ResultSet row = (ResultSet) elements.getObject(2)) {
                    row.next();
                    Object[] value = new Object[names.size()];
                    for (int i = 0; i < value.length; i++) {
                        value[i] = row.getObject(i + 1);
                        types[i] = row.getMetaData().getColumnType(i + 1);
                    }
                    values.add(value);
                }
            }
        }
        SimpleResultSet rows = new SimpleResultSet();
        for (int i = 0; i < types.length; i++) {
            rows.addColumn(names.get(i), types[i], 0, 0);
        }
        values.forEach(rows::addRow);
        return rows;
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
        // This is a fixed 23. The real driver reports the release of its own jar.
        return 23;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        // This always answers false, while the real driver reports itself JDBC compliant.
        return false;
    }

    @Override
    public Logger getParentLogger() {
        return Logger.getLogger(OracleDriver.class.getName());
    }
}
