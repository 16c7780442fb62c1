/*
 * Turns a SecureConfiguration, plus an optional URL and optional service credentials, into
 * settings on a data source builder. The generic configure method works on a copy of the property
 * map. It loads a wallet archive from a file path or from inline base64 properties, resolves a
 * tnsnames.ora entry from a configured directory, and then applies the user, password, credentials
 * and ONS settings. Last, it rewrites the service name and retry count of a connect-descriptor
 * URL. The other two configure overloads delegate to it. Wallet and TNS entries pass through
 * BequeathConnectionSecurity before they configure the builder, and checked failures reach callers
 * as SQLException.
 */
package oracle.dbtools.common.config.db;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

import javax.net.ssl.SSLContext;
import javax.sql.DataSource;

import oracle.dbtools.common.SecretImpl;
import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.common.TextOrTextSecret;
import oracle.dbtools.common.ucp.UniversalConnectionPools;
import oracle.dbtools.common.util.IOStreamsProvider;
import oracle.dbtools.common.util.PropertiesUtil;
import oracle.dbtools.common.util.SecretsUtil;
import oracle.dbtools.common.wallet.ServiceCredentials;
import oracle.dbtools.core.jdbc.DataSourceBuilder;
import oracle.dbtools.core.jdbc.DataSourceBuilderBase;
import oracle.dbtools.core.jdbc.OracleDataSources;
import oracle.dbtools.core.jdbc.tns.TNSEntry;
import oracle.dbtools.core.jdbc.tns.TNSNames;
import oracle.dbtools.core.jdbc.wallet.OracleWalletArchive;
import oracle.dbtools.core.secrets.TextSecret;
import oracle.jdbc.datasource.OracleDataSource;

/**
 * Holds inputs fixed at construction; each configure call reads them and edits only its own copy
 * of the property map, so the same instance can configure several builders.
 */
public class OraclePoolConfiguration {

    private final ServiceCredentials credentials;
    private final SecureConfiguration secureProperties;
    private final String url;

    public OraclePoolConfiguration(
            String url,
            ServiceCredentials credentials,
            SecureConfiguration secureProperties) {

        // Only secureProperties is required; a null url or null credentials are simply skipped in
        // configure.
        Objects.requireNonNull(secureProperties);

        this.url = url;
        this.credentials = credentials;
        this.secureProperties = secureProperties;
    }

    public UniversalConnectionPools.Builder configure(
            UniversalConnectionPools.Builder dataSource)
            throws SQLException {

        // The generic overload returns the very builder it receives, so returning the original
        // reference keeps the UniversalConnectionPools.Builder type for the caller.
        configure((DataSourceBuilder<?>) dataSource);

        return dataSource;
    }

    public <T extends DataSource> DataSourceBuilder<T> configure(
            DataSourceBuilder<T> dataSource)
            throws SQLException {

        try {
            // Make a copy of the properties to avoid side effects
            Map<String, TextOrTextSecret> securePropertiesMap = new LinkedHashMap<>(secureProperties.toMap());
            String user = secureProperties.get("user");
            TextSecret password = secureProperties.getSecret("password");
            // Without jdbc.RetryCount this is 0; a non-integer value throws NumberFormatException,
            // which the catch clauses below do not handle.
            int retryCount = Integer.parseInt(
                    secureProperties.get("jdbc.RetryCount", String.valueOf(0)));
            String walletAliasName = secureProperties.get("db.wallet.zip.service");
            String serviceNameSuffix = secureProperties.get("db.serviceNameSuffix");
            String tnsAliasName = secureProperties.get("db.tnsAliasName");
            String tnsDirectory = secureProperties.get("db.tnsDirectory");

            // Set first, so a wallet alias set later replaces it, and so the wallet and
            // tnsDirectory steps can read it back through serviceAlias().
            if (tnsAliasName != null) {
                dataSource.serviceAlias(tnsAliasName);
            }

            // Read the wallet zip bytes from a file on disk
            if (securePropertiesMap.containsKey("db.wallet.zip.path")) {
                // Swaps db.wallet.zip.path in the copied map for a base64 db.wallet.zip secret, so
                // the next step treats a file-based wallet exactly like an inline one.
                configureWalletArchivePath(securePropertiesMap);
            }

            TextSecret textSecretWalletZipBytes =
                    securePropertiesMap.containsKey("db.wallet.zip")
                            ? securePropertiesMap.get("db.wallet.zip").getSecret()
                            : null;

            // Every copied property, wallet entries included, goes in as a connection property
            // here; the defaulted set is applied again after the ONS settings.
            dataSource.connectionProperties(PropertiesUtil.from(securePropertiesMap));

            if (url != null) {
                dataSource.url(url);
            }

            if (textSecretWalletZipBytes != null) {

                // The order matters: alias first, then decode, validate, BEQ check of the chosen
                // TNS entry, and only then let the archive configure the builder.
                if (walletAliasName != null) {
                    dataSource.serviceAlias(walletAliasName);
                }

                String base64EncodedWalletZipBytes =
                        SecretsUtil.decryptSecret(textSecretWalletZipBytes);
                OracleWalletArchive archive = read(base64EncodedWalletZipBytes);

                validate(archive);
                validateWalletTNSName(
                        archive,
                        walletAliasName,
                        dataSource.serviceAlias());

                archive.configure(dataSource);
            }

            // Resolve the tnsnames.ora entry from file on disk if db.tnsDirectory is configured.
            if (tnsDirectory != null && dataSource.serviceAlias() != null) {
                TNSEntry tnsEntry =
                        resolveTNSName(dataSource.serviceAlias(), tnsDirectory);

                if (tnsEntry != null) {
                    BequeathConnectionSecurity.validate(tnsEntry.getConnectionDescriptor());
                    // An HTTPS proxy already set on the builder is passed into the TNS entry
                    // through withHttpsProxy, so the entry is configured with that same proxy.
                    URI httpsProxy = dataSource.httpsProxy();
                    if (httpsProxy == null) {
                        tnsEntry.configure(dataSource);
                    } else {
                        tnsEntry.withHttpsProxy(httpsProxy).configure(dataSource);
                    }
                }
            }

            // User and password are applied after the wallet and TNS steps, and the service
            // credentials after both.
            if (user != null) {
                dataSource.user(user);
            }

            if (password != null) {
                dataSource.password(password);
            }

            if (credentials != null) {
                credentials.configure(dataSource);
            }

            if (securePropertiesMap.containsKey("jdbc.enableONS")) {
                // parseBoolean gives false for any text other than "true", ignoring case.
                dataSource.fastConnectionFailover(
                        Boolean.parseBoolean(
                                securePropertiesMap.get("jdbc.enableONS").getText()));
            }

            String onsConfiguration =
                    securePropertiesMap.containsKey("jdbc.ONSConfig")
                            ? securePropertiesMap.get("jdbc.ONSConfig").getText()
                            : null;

            // Called even when jdbc.ONSConfig is absent, in which case it passes null.
            dataSource.onsConfiguration(onsConfiguration);
            dataSource.createConnectionInBorrowThread(true);
            Properties defaultedProperties =
                    OrdsDefaultConnectionProperties
                            .defaults(securePropertiesMap);
            dataSource.connectionProperties(defaultedProperties);

            // An alias with no URL at this point means neither the wallet nor tnsnames.ora
            // produced a URL for it.
            if (dataSource.url() == null && dataSource.serviceAlias() != null) {
                throw new CouldNotResolveJDBCURLForServiceAliasException(dataSource.serviceAlias());
            }
            // if a connect descriptor is provided, adjust its service name and retry count
            if (ConnectDescriptorMutator.containsConnectDescriptor(dataSource.url())) {
                ConnectDescriptorMutator mutator = new ConnectDescriptorMutator(dataSource.url());

                // The suffix is appended to every SERVICE_NAME of the descriptor.
                if (serviceNameSuffix != null) {
                    mutator.append(
                            ConnectDescriptorMutator.Parameter.SERVICE_NAME,
                            serviceNameSuffix);
                }

                // Always put retryCount, default (where not set) means retryCount = 0 which overrides any
                // connect descriptor setting
                mutator.replace(
                        ConnectDescriptorMutator.Parameter.RETRY_COUNT,
                        retryCount,
                        ConnectDescriptorMutator.Constraint.ANY);
                // Only a URL that holds a connect descriptor is replaced; a plain URL keeps its
                // value.
                dataSource.url(mutator.toString());
            }

            return dataSource;
        } catch (IOException e) {

            // Base64 decoding errors, BEQ rejections and tnsnames.ora read failures all arrive
            // here as IOException.
            throw new SQLException(e);
        } catch (ConnectDescriptorMutatorException cdce) {
            throw new SQLException(cdce);
        }
    }

    /**
     * Reads the zip named by db.wallet.zip.path, base64-encodes it, stores it as a secret under
     * db.wallet.zip and removes the path key. A missing file, a directory, an unreadable file and
     * a malformed path all end in the same invalid-archive exception, so the caller cannot tell
     * these causes apart.
     */
    private void configureWalletArchivePath(
            Map<String, TextOrTextSecret> properties)
            throws InvalidWalletArchiveException {

        try {
            Path walletArchivePath =
                    Path.of(properties.get("db.wallet.zip.path").getText());

            if (walletArchivePath == null) {
                throw InvalidWalletArchiveException.invalid();
            }

            if (!Files.isRegularFile(walletArchivePath)) {
                throw InvalidWalletArchiveException.invalid();
            }

            try (InputStream contents = Files.newInputStream(walletArchivePath)) {

                byte[] bytes = IOStreamsProvider.getInstance().asByteArray(contents);
                String encoded = Base64.getEncoder().encodeToString(bytes);
                TextSecret secret = SecretsUtil.toTextSecret(encoded.toCharArray(), true);

                properties.put("db.wallet.zip", new SecretImpl(secret));
                properties.remove("db.wallet.zip.path");
            } catch (Exception e) {
                throw InvalidWalletArchiveException.invalid();
            }
        } catch (Exception e) {
            throw InvalidWalletArchiveException.invalid();
        }
    }

    static final String ENABLE_DIAGNOSE_FIRST_FAILURE =
            "oracle.jdbc.diagnostic.enableDiagnoseFirstFailure";

    protected static final String CONNECT_TIMEOUT = "oracle.net.CONNECT_TIMEOUT";
    protected static final String DEFAULT_CONNECT_TIMEOUT = "1500";
    /**
     * The file name looked up inside the db.tnsDirectory directory.
     */
    protected static final String TNS_NAMES_ORA = "tnsnames.ora";

    /** Configuration for a single OracleDataSource. */
    public OracleDataSource configure(OracleDataSource ods) throws SQLException {
        // A fresh OracleDataSources builder is filled by the generic overload, and then that
        // builder applies its settings to ods.
        OracleDataSources.Builder odsBuilder =
                OracleDataSources.instance().builder();
        return configure(odsBuilder).configure(ods);
    }

    /**
     * Only a wallet with no auto-login secrets, no Database Tools properties and no TNS names gets
     * this extra check: configuring a probe builder from it must yield an SSLContext, or the
     * archive is rejected.
     */
    private void validate(OracleWalletArchive archive) throws SQLException, IOException {
        // make sure the wallet is valid with a ssl connection
        if (archive.getAutoLoginWallet().secrets().isEmpty() &&
                archive.getDatabaseToolsProperties().isEmpty() &&
                archive.getTNSNames().isEmpty()) {

            ValidatingDataSourceBuilder b = new ValidatingDataSourceBuilder();
            archive.configure(b);
            if (b.sslContext == null) {
                throw InvalidWalletArchiveException.invalid();
            }

        }
    }

    /**
     * The alias is chosen in this order: the configured wallet alias, then the wallet's own
     * properties, then the builder's current alias. For example, with neither of the first two
     * set, an alias taken from db.tnsAliasName is checked. If the chosen alias is missing from the
     * wallet's tnsnames, no check is made.
     */
    private static void validateWalletTNSName(
            OracleWalletArchive archive,
            String configuredAlias,
            String existingAlias) throws IOException {
        String selectedAlias = configuredAlias;
        if (selectedAlias == null) {
            selectedAlias = archive.getDatabaseToolsProperties().serviceAlias();
        }
        if (selectedAlias == null) {
            selectedAlias = existingAlias;
        }
        if (selectedAlias != null) {
            TNSEntry tnsEntry = archive.getTNSNames().getTNSEntry(selectedAlias);
            if (tnsEntry != null) {
                BequeathConnectionSecurity.validate(tnsEntry.getConnectionDescriptor());
            }
        }
    }

    private static OracleWalletArchive read(String base64EncodedWalletZipBytes)
            throws IOException {
        try {
            // Malformed base64 raises IllegalArgumentException, which is rewrapped as IOException
            // so that configure reports it as SQLException.
            byte[] decoded = Base64.getDecoder().decode(base64EncodedWalletZipBytes);
            return OracleWalletArchive.read(
                    IOStreamsProvider
                            .getInstance()
                            .asInputStream(decoded));
        } catch (IllegalArgumentException e) {
            throw new IOException(e);
        }
    }

    /**
     * Returns null when the directory or its tnsnames.ora is missing, or when the alias is not
     * listed; failures to open or parse the file propagate as IOException.
     */
    private TNSEntry resolveTNSName(
            String tnsAlias,
            String tnsDirectory) throws IOException {
        Path tnsDirPath = Paths.get(tnsDirectory);

        if (Files.exists(tnsDirPath) && Files.isDirectory(tnsDirPath)) {

            Path tnsNamesOraPath =
                    Paths.get(tnsDirectory).resolve(TNS_NAMES_ORA);

            if (Files.exists(tnsNamesOraPath)) {

                try (InputStream tnsInputStream =
                             Files.newInputStream(tnsNamesOraPath)) {

                    TNSNames tnsNames =
                            TNSNames.read(tnsInputStream);

                    return tnsNames.getTNSEntry(tnsAlias);
                }
            }
        }

        return null;
    }

    /**
     * Probe builder used only by validate: it records whatever SSLContext the wallet archive
     * supplies, through either the setter or configure, and is never asked to build a data source.
     */
    private static final class ValidatingDataSourceBuilder extends DataSourceBuilderBase<OracleDataSource> {

        /**
         * Stays null unless the archive supplies an SSL context.
         */
        SSLContext sslContext;

        @Override
        public ValidatingDataSourceBuilder sslContext(SSLContext sslContext) {
            // The superclass is also called so that the base builder keeps its own copy of the
            // context.
            super.sslContext(sslContext);
            this.sslContext = sslContext;
            return this;
        }

        @Override
        protected void configure(
                OracleDataSource ds,
                String url,
                String user,
                TextSecret passwordSecret,
                Properties connectionProperties,
                SSLContext sslContext,
                Boolean fastConnectionFailover,
                String onsConfiguration,
                Boolean createConnectionInBorrowThread)
            throws SQLException {
            // do nothing
            // we are only interested in the sslContext (if set)
            this.sslContext = sslContext;
        }

        @Override
        protected OracleDataSource createDataSource()
            throws SQLException {
            throw new UnsupportedOperationException(); // should never be called
        }
    }
}
