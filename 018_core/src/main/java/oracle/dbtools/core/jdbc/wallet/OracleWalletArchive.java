/*
 * Reads a wallet zip into memory as a map from bare file name to bytes, then serves its parts on
 * demand: the key entry aliases of keystore.jks, the properties of ojdbc.properties and the
 * entries of tnsnames.ora. configure combines them on a DataSourceBuilder. It resolves the service
 * alias to a URL, passes the remaining properties on, and builds a TLS context that trusts
 * truststore.jks. Each getter parses its file afresh on every call, and a missing file gives an
 * empty result rather than an error.
 */
package oracle.dbtools.core.jdbc.wallet;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import oracle.dbtools.core.jdbc.DataSourceBuilder;
import oracle.dbtools.core.jdbc.tns.TNSEntry;
import oracle.dbtools.core.jdbc.tns.TNSNames;

/**
 * A wallet zip: its tnsnames.ora, the connection properties of ojdbc.properties (whose
 * {@code serviceAlias} names the service to use), and its key stores: keystore.jks, whose key
 * entries are the wallet's secrets, and truststore.jks, which the SSL context trusts. Key stores
 * are read without a password, which lists their entries and certificates.
 */
public final class OracleWalletArchive {
    private static final String SERVICE_ALIAS = "serviceAlias";

    /**
     * Keyed by the name after the last slash, so folders inside the zip are flattened.
     */
    private final Map<String, byte[]> files;

    private OracleWalletArchive(Map<String, byte[]> files) {
        this.files = files;
    }

    public static OracleWalletArchive read(InputStream in) throws IOException {
        Map<String, byte[]> files = new HashMap<>();
        try (ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                if (!entry.isDirectory()) {
                    // A name such as wallet/tnsnames.ora is stored as tnsnames.ora, and a later
                    // entry with the same base name replaces an earlier one; readAllBytes reads
                    // only to the end of the current zip entry.
                    files.put(entry.getName().substring(entry.getName().lastIndexOf('/') + 1), zip.readAllBytes());
                }
            }
        }
        return new OracleWalletArchive(files);
    }

    public AutoLoginWallet getAutoLoginWallet() throws IOException {
        Set<String> secrets = new LinkedHashSet<>();
        KeyStore keys = keyStore("keystore.jks");
        try {
            // Certificate entries are skipped; only key entries count as secrets, kept in the key
            // store's enumeration order.
            for (String alias : keys == null ? Collections.<String>emptyList() : Collections.list(keys.aliases())) {
                if (keys.isKeyEntry(alias)) {
                    secrets.add(alias);
                }
            }
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        return new AutoLoginWallet(secrets);
    }

    public DatabaseToolsProperties getDatabaseToolsProperties() throws IOException {
        Properties properties = new Properties();
        if (files.containsKey("ojdbc.properties")) {
            properties.load(new ByteArrayInputStream(files.get("ojdbc.properties")));
        }
        return new DatabaseToolsProperties(properties);
    }

    public TNSNames getTNSNames() throws IOException {
        return TNSNames.read(new ByteArrayInputStream(files.getOrDefault("tnsnames.ora", new byte[0])));
    }

    /**
     * Sets the URL of the builder's service alias (else of the properties' alias) from the
     * archive's tnsnames.ora, adds the connection properties and sets the SSL context.
     */
    public void configure(DataSourceBuilder<?> builder) throws IOException {
        DatabaseToolsProperties properties = getDatabaseToolsProperties();
        // An alias already set on the builder wins over the one in ojdbc.properties; if neither is
        // set, or tnsnames.ora lacks the alias, no URL is set.
        String alias = builder.serviceAlias() != null ? builder.serviceAlias() : properties.serviceAlias();
        TNSEntry entry = getTNSNames().getTNSEntry(alias);
        if (entry != null) {
            // Records the alias actually used, which may have come from the properties.
            builder.serviceAlias(alias);
            entry.configure(builder);
        }
        Properties connection = new Properties();
        connection.putAll(properties.properties);
        // serviceAlias tells this class which entry to use and is not a driver property, so it is
        // dropped before the rest are merged into the builder, where they replace earlier values
        // of the same keys.
        connection.remove(SERVICE_ALIAS);
        builder.connectionProperties(connection);
        KeyStore trusted = keyStore("truststore.jks");
        if (trusted != null) {
            try {
                TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                trust.init(trusted);
                SSLContext context = SSLContext.getInstance("TLS");
                // Trust comes from truststore.jks; no key managers or random source are passed.
                context.init(null, trust.getTrustManagers(), null);
                builder.sslContext(context);
            } catch (GeneralSecurityException e) {
                throw new IOException(e);
            }
        }
    }

    private KeyStore keyStore(String name) throws IOException {
        // A missing file yields null, which callers treat as having no key store.
        if (!files.containsKey(name)) {
            return null;
        }
        try {
            KeyStore store = KeyStore.getInstance("JKS");
            store.load(new ByteArrayInputStream(files.get(name)), null);
            return store;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /** The wallet's key stores. */
    public static final class AutoLoginWallet {
        private final Set<String> secrets;

        AutoLoginWallet(Set<String> secrets) {
            this.secrets = secrets;
        }

        /** The aliases of the wallet's key entries. */
        public Set<String> secrets() {
            return secrets;
        }
    }

    /** The properties of the archive's ojdbc.properties. */
    public static final class DatabaseToolsProperties {
        private final Properties properties;

        DatabaseToolsProperties(Properties properties) {
            this.properties = properties;
        }

        public boolean isEmpty() {
            return properties.isEmpty();
        }

        public String serviceAlias() {
            return properties.getProperty(SERVICE_ALIAS);
        }
    }
}
