/*
 * Holds one immutable tnsnames.ora entry and turns it into a thin-driver JDBC URL on a
 * DataSourceBuilder. withHttpsProxy returns a new entry and leaves this one unchanged. configure
 * writes the proxy into the descriptor's addresses when one is set.
 */
package oracle.dbtools.core.jdbc.tns;

import java.net.URI;

import oracle.dbtools.core.jdbc.DataSourceBuilder;

/**
 * One tnsnames.ora entry: an alias and its connect descriptor, optionally reached through an HTTPS
 * proxy.
 */
public final class TNSEntry {
    private final String alias;
    private final String descriptor;
    private final URI httpsProxy;

    TNSEntry(String alias, String descriptor, URI httpsProxy) {
        this.alias = alias;
        this.descriptor = descriptor;
        this.httpsProxy = httpsProxy;
    }

    public String getConnectionDescriptor() {
        return descriptor;
    }

    public TNSEntry withHttpsProxy(URI httpsProxy) {
        return new TNSEntry(alias, descriptor, httpsProxy);
    }

    /**
     * Sets the builder's URL to this descriptor; a proxy goes into each of its addresses.
     */
    public void configure(DataSourceBuilder<?> builder) {
        String connect = descriptor;
        if (httpsProxy != null) {
            // Matches only because TNSNames strips the spaces beside parentheses and equals signs.
            // For example, with proxy host h and port 8080, (ADDRESS=(PROTOCOL=TCPS)...) becomes
            // (ADDRESS=(HTTPS_PROXY=h)(HTTPS_PROXY_PORT=8080)(PROTOCOL=TCPS)...).
            connect = connect.replaceAll("(?i)\\(ADDRESS=", "(ADDRESS=(HTTPS_PROXY=" + httpsProxy.getHost()
                    + ")(HTTPS_PROXY_PORT=" + httpsProxy.getPort() + ")");
            builder.httpsProxy(httpsProxy);
        }
        builder.url("jdbc:oracle:thin:@" + connect);
    }

    @Override
    public String toString() {
        return alias + "=" + descriptor;
    }
}
