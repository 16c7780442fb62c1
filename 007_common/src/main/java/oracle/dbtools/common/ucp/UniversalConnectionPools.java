/*
 * Keeps a map from pool name to UCP data source. The map is filled lazily, through
 * computeIfAbsent, on the first connection request for a name, and emptied on shutdown. open reads
 * pool.xml, layers the settings, builds the data source through OraclePoolConfiguration and the
 * nested Builder, then applies the pool sizes. Every failure passes through failure, which logs a
 * warning and returns a ConnectionPoolException for the caller to throw. startup does nothing.
 */
package oracle.dbtools.common.ucp;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import jakarta.inject.Inject;
import jakarta.inject.Named;
import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.common.config.db.OraclePoolConfiguration;
import oracle.dbtools.common.errors.ServiceUnavailableError;
import oracle.dbtools.common.jdbc.ConnectionPoolException;
import oracle.dbtools.common.wallet.ServiceCredentials;
import oracle.dbtools.conf.ConfigurationContext;
import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.core.jdbc.DataSourceBuilderBase;
import oracle.dbtools.core.secrets.TextSecret;
import oracle.dbtools.plugin.api.Lifecycle;
import oracle.dbtools.plugin.api.conf.ConfigurationSetting;
import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.ucp.UniversalConnectionPoolException;
import oracle.ucp.admin.UniversalConnectionPoolManagerImpl;
import oracle.ucp.jdbc.PoolDataSource;
import oracle.ucp.jdbc.PoolDataSourceFactory;

/**
 * The connection pools of the configuration folder: one for each {@code databases/<pool>/pool.xml},
 * whose settings lie over the global settings. A pool opens when it is first asked for a
 * connection, configured by {@link OraclePoolConfiguration}, and closes when the program stops.
 * Its URL comes from {@code db.connectionType}: {@code basic} (the default) takes
 * {@code db.hostname}, {@code db.port} and {@code db.servicename} or {@code db.sid}; {@code tns}
 * leaves it to {@code db.tnsAliasName} in {@code db.tnsDirectory}; {@code customurl} takes
 * {@code db.customURL}. The pool connects as {@code db.username} with {@code db.password}, sized by
 * {@code jdbc.InitialLimit}, {@code jdbc.MinLimit} and {@code jdbc.MaxLimit}, and drops connections
 * idle for {@code jdbc.InactivityTimeout} seconds. The driver's {@code oracle.net.tns_admin} is the
 * configuration folder unless the settings give it.
 */
@Provides
@ApplicationScoped
public class UniversalConnectionPools implements Lifecycle {
    /** How long one statement may run (JDBC query timeout); a negative value keeps the driver's. */
    @Named("jdbc.statementTimeout")
    private static final ConfigurationSetting JDBC_STATEMENT_TIMEOUT =
            ConfigurationSetting.setting(new TimeDuration(900, TimeUnit.SECONDS));

    private final ConfigurationContext context;
    private final Log log;
    /**
     * Being concurrent, the map lets many threads share one data source per name; computeIfAbsent
     * runs open only once per name while it succeeds.
     */
    private final Map<String, PoolDataSource> pools = new ConcurrentHashMap<>();

    @Inject
    UniversalConnectionPools(ConfigurationContext context, Log log) {
        this.context = context;
        this.log = log;
    }

    /**
     * A connection of the pool; closing it hands it back.
     *
     * @throws ConnectionPoolException when the pool is not configured, or cannot be opened or give
     *         a connection
     */
    public Connection connection(String pool) {
        // When open throws, nothing is stored, so the next request for that pool tries to open it
        // again.
        PoolDataSource dataSource = pools.computeIfAbsent(pool, this::open);
        try {
            // getConnection borrows from the pool; an SQLException here becomes an unchecked
            // ConnectionPoolException with DATABASE_UNAVAILABLE.
            return dataSource.getConnection();
        } catch (SQLException e) {
            throw failure(pool, ServiceUnavailableError.DATABASE_UNAVAILABLE, "cannot give a connection", e);
        }
    }

    /**
     * Whether the configuration folder has the pool: its {@code databases/<pool>/pool.xml}.
     */
    public boolean configured(String pool) {
        // This only checks that the file exists as a regular file; it neither reads the file nor
        // opens the pool.
        return Files.isRegularFile(file(pool));
    }

    private Path file(String pool) {
        // Example: folder /conf and pool default give /conf/databases/default/pool.xml.
        return context.folder().resolve("databases").resolve(pool).resolve("pool.xml");
    }

    private PoolDataSource open(String pool) {
        Path file = file(pool);
        // The file is checked again here because a pool can be asked for without a prior
        // configured call; a missing file gives POOL_NOT_FOUND rather than DATABASE_UNAVAILABLE.
        if (!Files.isRegularFile(file)) {
            throw failure(pool, ServiceUnavailableError.POOL_NOT_FOUND, "is not configured: " + file + " does not exist", null);
        }
        try {
            // Later sources lie over earlier ones: first the tns_admin default, then the global
            // settings, then the pool file. A value of oracle.net.tns_admin in the settings
            // therefore wins over the folder.
            SecureConfiguration settings = ConfigurationMap.builder()
                    .add("oracle.net.tns_admin", context.folder().toString())
                    .add(context.globalSettings())
                    .add(ConfigurationMap.read(file))
                    .build();
            // db.password is read as a secret, not as plain text.
            ServiceCredentials credentials =
                    new ServiceCredentials(settings.get("db.username"), settings.getSecret("db.password"));
            // OraclePoolConfiguration applies the URL, credentials and settings to a new Builder.
            // A null URL, from tns, leaves the connection to the alias settings.
            Builder builder = new OraclePoolConfiguration(url(settings), credentials, settings).configure(new Builder());
            PoolDataSource dataSource = builder.build();
            // Limits are parsed after the build. A value that is not an integer throws
            // NumberFormatException, which is caught below as a configuration failure. The
            // defaults are 3 initial, 1 minimum and 10 maximum connections.
            int initial = Integer.parseInt(settings.get("jdbc.InitialLimit", "3"));
            int min = Integer.parseInt(settings.get("jdbc.MinLimit", "1"));
            int max = Integer.parseInt(settings.get("jdbc.MaxLimit", "10"));
            // This becomes the pool's UCP name, which shutdown uses to destroy it through the
            // manager.
            dataSource.setConnectionPoolName(pool);
            dataSource.setConnectionFactoryClassName("oracle.jdbc.pool.OracleDataSource");
            dataSource.setInitialPoolSize(initial);
            dataSource.setMinPoolSize(min);
            dataSource.setMaxPoolSize(max);
            // The timeout is in seconds; the default of 1800 is 30 minutes.
            dataSource.setInactiveConnectionTimeout(Integer.parseInt(settings.get("jdbc.InactivityTimeout", "1800")));
            // The log line gives the URL, user and limits, but not the password.
            log.info("Database pool " + pool + " configured: url=" + builder.url() + " user=" + settings.get("db.username")
                    + " jdbc.InitialLimit=" + initial + " jdbc.MinLimit=" + min + " jdbc.MaxLimit=" + max);
            return dataSource;
        } catch (IOException | SQLException | NumberFormatException e) {
            throw failure(pool, ServiceUnavailableError.DATABASE_UNAVAILABLE, "cannot be configured", e);
        }
    }

    private static String url(SecureConfiguration settings) {
        // An absent or unknown connection type falls to basic. Values compare exactly, so "TNS" is
        // treated as basic.
        switch (settings.get("db.connectionType", "basic")) {
            case "tns":
                return null;
            case "customurl":
                return settings.get("db.customURL");
            default:
                // A service name takes precedence over a SID. Example: host db1, port 1521 and
                // service orcl give jdbc:oracle:thin:@//db1:1521/orcl; with no service name but
                // SID orcl, the URL is jdbc:oracle:thin:@db1:1521:orcl.
                String address = settings.get("db.hostname", "localhost") + ":" + settings.get("db.port", "1521");
                return settings.get("db.servicename") != null
                        ? "jdbc:oracle:thin:@//" + address + "/" + settings.get("db.servicename")
                        : "jdbc:oracle:thin:@" + address + ":" + settings.get("db.sid");
        }
    }

    private ConnectionPoolException failure(String pool, ServiceUnavailableError error, String reason, Exception cause) {
        // The reason is followed by the cause's message, or by the cause itself when it has no
        // message.
        String message = "The database pool " + pool + " " + reason
                + (cause == null ? "" : ": " + (cause.getMessage() == null ? cause : cause.getMessage()));
        log.warning(message);
        // The exception is returned rather than thrown, so callers write throw failure(...) and
        // the compiler sees that the branch ends.
        return new ConnectionPoolException(error, message, cause);
    }

    /**
     * Nothing happens at startup; pools open on demand.
     */
    @Override
    public void startup() {
    }

    @Override
    public void shutdown() {
        // Each pool leaves the map before it is destroyed, so a later request opens a new data
        // source through computeIfAbsent instead of getting the destroyed one.
        for (String pool : pools.keySet()) {
            pools.remove(pool);
            try {
                // Pools are destroyed by the name set with setConnectionPoolName. A failure is
                // logged at fine level, and the loop goes on to the next pool.
                UniversalConnectionPoolManagerImpl.getUniversalConnectionPoolManager().destroyConnectionPool(pool);
            } catch (UniversalConnectionPoolException e) {
                log.fine(e);
            }
        }
    }

    /**
     * Builds a pooled data source.
     */
    public static final class Builder extends DataSourceBuilderBase<PoolDataSource> {
        /**
         * URL, user, password and properties are always set. The SSL context, fast connection
         * failover, ONS configuration and borrow-thread creation are set only when given;
         * otherwise UCP's defaults stay.
         */
        @Override
        protected void configure(PoolDataSource ds, String url, String user, TextSecret passwordSecret,
                Properties connectionProperties, SSLContext sslContext, Boolean fastConnectionFailover,
                String onsConfiguration, Boolean createConnectionInBorrowThread) throws SQLException {
            ds.setURL(url);
            ds.setUser(user);
            // A null secret sets a null password; otherwise the secret's toString value is passed
            // to UCP.
            ds.setPassword(passwordSecret == null ? null : passwordSecret.toString());
            ds.setConnectionProperties(connectionProperties);
            if (sslContext != null) {
                ds.setSSLContext(sslContext);
            }
            if (fastConnectionFailover != null) {
                ds.setFastConnectionFailoverEnabled(fastConnectionFailover);
            }
            if (onsConfiguration != null) {
                ds.setONSConfiguration(onsConfiguration);
            }
            if (createConnectionInBorrowThread != null) {
                ds.setCreateConnectionInBorrowThread(createConnectionInBorrowThread);
            }
        }

        @Override
        protected PoolDataSource createDataSource() {
            // Each call makes a new PoolDataSource from the UCP factory.
            return PoolDataSourceFactory.getPoolDataSource();
        }
    }
}
