package oracle.dbtools.baas;

import oracle.dbtools.cmdline.io.CommandConsole;
import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.common.install.InstallerException;
import oracle.dbtools.common.util.SecretsUtil;
import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.core.secrets.TextSecret;
import oracle.dbtools.installer.api.InstallType;
import oracle.dbtools.installer.cli.InstallCommandLineMessages;
import oracle.dbtools.installer.cli.install.GenericInteractive;
import oracle.dbtools.installer.conn.UserConnect;
import oracle.dbtools.installer.conn.VerifyConnection;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * The BAAS install parameters from the command options alone: the pool (--db-pool, else
 * "default"), the administrator (--admin-user) with the password on the first line of standard
 * input, the feature switch (--feature-fusabase) and the encryption key, read from the next line
 * with --secret-enc-key-stdin and generated otherwise. Nothing is asked.
 */
public class BAASNonInteractive extends GenericInteractive {

    private final CommandConsole console;
    private final Log log;
    private final SecureConfiguration cmdOptions;

    BAASNonInteractive(CommandConsole console, Log log, SecureConfiguration cmdOptions) {
        super(console, log, cmdOptions, InstallType.INSTALL_BAAS, false, false);
        this.console = console;
        this.log = log;
        this.cmdOptions = cmdOptions;
    }

    public SecureConfiguration installParameters() throws Exception {
        SecureConfiguration configLocation = configLocationOption(log, cmdOptions, true);
        String pool = cmdOptions.get("db-pool") != null ? cmdOptions.get("db-pool") : "default";
        SecureConfiguration connectionInfo = connectionInfo(poolConfiguration(configLocation.get("config"), pool));
        TextSecret password = readSecret("password-stdin");
        TextSecret encryptionKey = cmdOptions.containsKey(BAASCommandLine.SECRET_ENC_KEY_STDIN_OPTION)
                ? readSecret(BAASCommandLine.SECRET_ENC_KEY_STDIN_OPTION) : SecretsUtil.generateBAASEncryptionKey();
        SecureConfiguration admin = VerifyConnection.builder(console, log).connectionParameters(connectionInfo)
                .username(UserConnect.checkUsername(cmdOptions.get("admin-user"))).encryptedPassword(password)
                .interactive(false).userType("sys.user").passwordKey("sys.password").includeDbRelease(true).build()
                .verifyUser();
        SecureConfiguration params = ConfigurationMap.builder().add(cmdOptions).add(configLocation).add("db-pool", pool)
                .add(connectionInfo).add(admin).add("log.folder", cmdOptions.get(BAASCommandLine.LOG_FOLDER_OPTION))
                .add("feature.fusabase", cmdOptions.get(BAASCommandLine.FEATURE_BAAS_OPTION))
                .add(BAASSettings.BAAS_ENC_KEY, encryptionKey)
                .build();
        return getSchemaInfo(console, log, InstallType.INSTALL_BAAS, params);
    }

    @Override
    public SecureConfiguration getSchemaInfo(CommandConsole console, Log log, InstallType installType,
            SecureConfiguration installParams) throws InstallerException {
        return BAASSchemaInfo.builder(console, log).installType(installType).build().processParameters(installParams);
    }

    /**
     * The next line of standard input, which the option says is there.
     */
    private TextSecret readSecret(String option) throws Exception {
        TextSecret secret = console.readPassword();
        if (SecretsUtil.isNullOrEmpty(secret)) {
            throw new InstallerException(InstallCommandLineMessages.format("ERR_STDIN_EMPTY", "--" + option));
        }
        return secret;
    }

    public static Builder builder(CommandConsole console, Log log) {
        return new Builder(console, log);
    }

    public static final class Builder extends GenericInteractive.Builder<Builder, BAASNonInteractive> {
        Builder(CommandConsole console, Log log) {
            super(console, log);
        }

        @Override
        public BAASNonInteractive build() {
            return new BAASNonInteractive(console, log, cmdOptions == null ? ConfigurationMap.empty() : cmdOptions);
        }
    }
}
