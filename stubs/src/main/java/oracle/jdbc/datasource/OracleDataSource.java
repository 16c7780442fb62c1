package oracle.jdbc.datasource;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;
import javax.sql.DataSource;

import oracle.jdbc.OracleDriver;

/**
 * Stand-in for the database maker's data source type of the same name: connects through the
 * stand-in {@link OracleDriver}. Only the members that the code calls; the SSL context is not used.
 */
public class OracleDataSource implements DataSource {
    private String url;
    private String user;
    private String password;
    private Properties connectionProperties = new Properties();

    public void setURL(String url) throws SQLException {
        this.url = url;
    }

    public void setUser(String user) throws SQLException {
        this.user = user;
    }

    public void setPassword(String password) throws SQLException {
        this.password = password;
    }

    public void setConnectionProperties(Properties connectionProperties) throws SQLException {
        this.connectionProperties = connectionProperties == null ? new Properties() : connectionProperties;
    }

    /**
     * The SSL context is dropped here; the driver's data source uses it for the TLS connections it
     * opens.
     */
    public void setSSLContext(SSLContext sslContext) throws SQLException {
    }

    @Override
    public Connection getConnection() throws SQLException {
        return getConnection(user, password);
    }

    @Override
    public Connection getConnection(String user, String password) throws SQLException {
        Properties info = new Properties();
        info.putAll(connectionProperties);
        if (user != null) {
            info.setProperty("user", user);
        }
        if (password != null) {
            info.setProperty("password", password);
        }
        if (url == null) {
            throw new SQLException("No URL is set");
        }
        return new OracleDriver().connect(url, info);
    }

    /**
     * The log writer and login timeout are dropped here, so getLogWriter gives null and
     * getLoginTimeout 0; the driver's data source keeps and returns both.
     */
    @Override
    public PrintWriter getLogWriter() {
        return null;
    }

    @Override
    public void setLogWriter(PrintWriter out) {
    }

    @Override
    public void setLoginTimeout(int seconds) {
    }

    @Override
    public int getLoginTimeout() {
        return 0;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public <T> T unwrap(Class<T> type) throws SQLException {
        if (type.isInstance(this)) {
            return type.cast(this);
        }
        throw new SQLException("Not a wrapper for " + type);
    }

    @Override
    public boolean isWrapperFor(Class<?> type) {
        return type.isInstance(this);
    }
}
