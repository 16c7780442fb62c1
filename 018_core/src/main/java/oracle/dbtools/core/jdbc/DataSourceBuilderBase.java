/*
 * Stores every value set on the builder in its own field and, at configure time, hands them all to
 * the subclass's abstract configure method, which writes them onto a concrete data source. build
 * is createDataSource followed by configure, so a subclass supplies only those two methods. The
 * stored values are never cleared, so one builder can configure any number of data sources with
 * the same settings.
 */
package oracle.dbtools.core.jdbc;

import java.net.URI;
import java.sql.SQLException;
import java.util.Properties;

import javax.net.ssl.SSLContext;
import javax.sql.DataSource;

import oracle.dbtools.core.secrets.TextSecret;

/**
 * Keeps the values of a {@link DataSourceBuilder}; a subclass makes the data source and applies
 * them to it.
 *
 * @param <T> the data source type
 */
public abstract class DataSourceBuilderBase<T extends DataSource> implements DataSourceBuilder<T> {
    private String url;
    private String serviceAlias;
    private String user;
    private TextSecret password;
    /**
     * Final and filled by every call, so properties given by several callers, such as a wallet
     * archive, end up in one set.
     */
    private final Properties connectionProperties = new Properties();
    private SSLContext sslContext;
    private URI httpsProxy;
    /**
     * Boxed so that null means never set, which lets the subclass tell an unset flag from one set
     * to false; the same holds for createConnectionInBorrowThread.
     */
    private Boolean fastConnectionFailover;
    private String onsConfiguration;
    private Boolean createConnectionInBorrowThread;

    @Override
    public DataSourceBuilderBase<T> url(String url) {
        this.url = url;
        return this;
    }

    @Override
    public String url() {
        return url;
    }

    @Override
    public DataSourceBuilderBase<T> serviceAlias(String serviceAlias) {
        this.serviceAlias = serviceAlias;
        return this;
    }

    @Override
    public String serviceAlias() {
        return serviceAlias;
    }

    @Override
    public DataSourceBuilderBase<T> user(String user) {
        this.user = user;
        return this;
    }

    @Override
    public DataSourceBuilderBase<T> password(TextSecret password) {
        this.password = password;
        return this;
    }

    @Override
    public DataSourceBuilderBase<T> connectionProperties(Properties properties) {
        // A null set is ignored rather than clearing what is already stored.
        if (properties != null) {
            connectionProperties.putAll(properties);
        }
        return this;
    }

    @Override
    public DataSourceBuilderBase<T> sslContext(SSLContext sslContext) {
        this.sslContext = sslContext;
        return this;
    }

    @Override
    public DataSourceBuilderBase<T> httpsProxy(URI httpsProxy) {
        this.httpsProxy = httpsProxy;
        return this;
    }

    @Override
    public URI httpsProxy() {
        return httpsProxy;
    }

    @Override
    public DataSourceBuilderBase<T> fastConnectionFailover(boolean enabled) {
        this.fastConnectionFailover = enabled;
        return this;
    }

    @Override
    public DataSourceBuilderBase<T> onsConfiguration(String onsConfiguration) {
        this.onsConfiguration = onsConfiguration;
        return this;
    }

    @Override
    public DataSourceBuilderBase<T> createConnectionInBorrowThread(boolean enabled) {
        this.createConnectionInBorrowThread = enabled;
        return this;
    }

    @Override
    public T build() throws SQLException {
        return configure(createDataSource());
    }

    @Override
    public T configure(T dataSource) throws SQLException {
        // The subclass gets a copy, so anything it adds or removes never reaches the builder or
        // the next data source it configures.
        Properties properties = new Properties();
        properties.putAll(connectionProperties);
        // serviceAlias and httpsProxy are not passed on; they are kept only to be read back
        // through their getters.
        configure(dataSource, url, user, password, properties, sslContext, fastConnectionFailover,
                onsConfiguration, createConnectionInBorrowThread);
        return dataSource;
    }

    /**
     * Applies the values to the data source; the Boolean and String values are null when unset.
     */
    protected abstract void configure(
            T ds,
            String url,
            String user,
            TextSecret passwordSecret,
            Properties connectionProperties,
            SSLContext sslContext,
            Boolean fastConnectionFailover,
            String onsConfiguration,
            Boolean createConnectionInBorrowThread)
            throws SQLException;

    protected abstract T createDataSource() throws SQLException;
}
