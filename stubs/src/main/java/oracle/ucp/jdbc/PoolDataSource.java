package oracle.ucp.jdbc;

import java.sql.SQLException;
import java.util.Properties;

import javax.net.ssl.SSLContext;
import javax.sql.DataSource;

/**
 * Stand-in for the database maker's pooled data source. Only the members that the code calls.
 */
public interface PoolDataSource extends DataSource {
    void setConnectionFactoryClassName(String className) throws SQLException;

    void setConnectionPoolName(String name) throws SQLException;

    void setURL(String url) throws SQLException;

    void setUser(String user) throws SQLException;

    void setPassword(String password) throws SQLException;

    void setConnectionProperties(Properties properties) throws SQLException;

    void setSSLContext(SSLContext sslContext) throws SQLException;

    void setFastConnectionFailoverEnabled(boolean enabled) throws SQLException;

    void setONSConfiguration(String configuration) throws SQLException;

    void setCreateConnectionInBorrowThread(boolean value) throws SQLException;

    void setInitialPoolSize(int size) throws SQLException;

    void setMinPoolSize(int size) throws SQLException;

    void setMaxPoolSize(int size) throws SQLException;

    void setInactiveConnectionTimeout(int seconds) throws SQLException;
}
