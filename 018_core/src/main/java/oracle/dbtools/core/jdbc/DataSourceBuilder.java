/*
 * Describes a chained builder for JDBC data sources. Each setter records one connection value and
 * returns a builder, so calls chain. build or configure then applies everything recorded to a data
 * source. The getters for URL, service alias and HTTPS proxy let the wallet and tnsnames code read
 * what is already set and fill in the rest.
 */
package oracle.dbtools.core.jdbc;

import java.net.URI;
import java.sql.SQLException;
import java.util.Properties;

import javax.net.ssl.SSLContext;
import javax.sql.DataSource;

import oracle.dbtools.core.secrets.TextSecret;

/**
 * Gathers how to reach a database, then builds a data source, or configures a given one, with it.
 *
 * @param <T> the data source type
 */
public interface DataSourceBuilder<T extends DataSource> {
    DataSourceBuilder<T> url(String url);

    /** The JDBC URL, or null when none is set yet. */
    String url();

    /** The TNS alias of the service, which a wallet or tnsnames.ora resolves to a URL. */
    DataSourceBuilder<T> serviceAlias(String serviceAlias);

    String serviceAlias();

    DataSourceBuilder<T> user(String user);

    DataSourceBuilder<T> password(TextSecret password);

    /** Adds connection properties; a later value of a property replaces an earlier one. */
    DataSourceBuilder<T> connectionProperties(Properties properties);

    DataSourceBuilder<T> sslContext(SSLContext sslContext);

    DataSourceBuilder<T> httpsProxy(URI httpsProxy);

    URI httpsProxy();

    DataSourceBuilder<T> fastConnectionFailover(boolean enabled);

    DataSourceBuilder<T> onsConfiguration(String onsConfiguration);

    DataSourceBuilder<T> createConnectionInBorrowThread(boolean enabled);

    /**
     * Makes a new data source of type T and applies the recorded values to it.
     */
    T build() throws SQLException;

    /** Applies the gathered values to the data source and returns it. */
    T configure(T dataSource) throws SQLException;
}
