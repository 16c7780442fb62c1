/*
 * Gathers install-time credentials and secrets from the console and returns each answer as a
 * SecureConfiguration of named keys. Prompts cover the admin login, the runtime and gateway user
 * passwords, the BAAS encryption key and the public user secrets. Several prompts offer specify,
 * generate or cancel choices, and each choice decides which keys and flag keys end up in the
 * returned map. An instance is made through the Builder, which rejects a missing console and
 * supplies an empty option map. The console, log, options, existing configuration and install type
 * are fixed at construction and shared by every prompt method.
 */
package oracle.dbtools.installer.cli.install;

import java.io.IOException;

import oracle.dbtools.cmdline.Prompt;
import oracle.dbtools.cmdline.io.CommandConsole;
import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.common.TextOrTextSecret;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.SecretsUtil;
import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.core.secrets.TextSecret;
import oracle.dbtools.installer.api.InstallType;
import oracle.dbtools.installer.cli.BAASMessages;
import oracle.dbtools.installer.cli.InstallCommandLineMessages;
import oracle.dbtools.installer.conn.UserConnect;
import oracle.dbtools.installer.conn.VerifyConnection;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Manages the process of prompting user for database details to create users.
 */
public class InteractiveUserDetails extends BaseInteractive
{

    //external inputs
    private final SecureConfiguration cmdOptions;
    /**
     * Existing configuration, handed unchanged to the base-class helpers for the database user and
     * the PL/SQL gateway.
     */
    private final SecureConfiguration conf;
    private final CommandConsole console;

    private final Log log;
    /**
     * Only INSTALL_ADB changes behaviour here: it supplies the ADMIN default user name and asks
     * the connection check to use an ADB connection; null counts as not ADB.
     */
    private final InstallType installType;

    /**
     * Creates user details from its inputs.
     *
     * @param console  where to input/output data
     * @param cmdOptions the command options
     * @param conf saved in order to get any existing setting (in upgrade case)
     */
    public InteractiveUserDetails(CommandConsole console, Log log, SecureConfiguration cmdOptions, SecureConfiguration conf, InstallType installType)
    {
        this.console = console;
        this.log = log;
        this.cmdOptions = cmdOptions;
        this.conf = conf;
        this.installType = installType;
    }
    /**
     * Default admin user name, offered only for ADB installs when no admin-user option was given.
     */
    private static final String ADMIN = "ADMIN";
    /**
     * Processes the user interaction to determine admin userName and password to connect to the database.
     *
     * @return a secured configuration of the prompted data
     */
    public SecureConfiguration promptAdminUser(SecureConfiguration connInfo, boolean includeRelease) throws Exception {
        // An explicit admin-user command option wins; for example, an ADB install without that
        // option offers ADMIN as the default answer.
        String defaultAdmin = cmdOptions.get("admin-user");
        if(NullOrEmpty.nullOrEmpty(defaultAdmin) && installType == InstallType.INSTALL_ADB) {
            defaultAdmin = ADMIN;
        }
        // A null prompt result becomes a null user name, which is passed to
        // UserConnect.checkUsername as is.
        TextOrTextSecret adminUserPromptResult = ADMIN_USER_PROMPT.prompt(console, defaultAdmin);
        String adminUser = adminUserPromptResult != null ? adminUserPromptResult.getText() : null;
        adminUser = UserConnect.checkUsername(adminUser);
        // This prompt is built on each call rather than held in a static field, because its
        // instruction text embeds the admin user name just chosen.
        Prompt adminUserPasswordPrompt = Prompt.builder()
                                               .instruction(InstallCommandLineMessages.from("PROMPT_DB_PASSWORD", adminUser), Prompt.Type.TRANSIENT_PASSWORD)
                                               .build();
        TextOrTextSecret promptResult = adminUserPasswordPrompt.prompt(console);            
        TextSecret adminPwd = promptResult != null ? promptResult.getSecret() : null;
        SecureConfiguration adminConfig = null;
        // When the database release is wanted, the credentials are checked against a live
        // connection; otherwise they are only packed into a map without connecting.
        if(includeRelease){
            boolean isAdb = installType == InstallType.INSTALL_ADB;    
            // The user and password keys given here (sys.user, sys.password) match the else
            // branch, so callers read the same keys on both paths.
            adminConfig = VerifyConnection.builder(console, log).connectionParameters(connInfo).username(adminUser).encryptedPassword(adminPwd).interactive(true).userType("sys.user").passwordKey("sys.password").passwordType(Prompt.Type.TRANSIENT_PASSWORD).includeDbRelease(includeRelease).useAdbConnection(isAdb).build().verifyUser();  
        } else {
            adminConfig = ConfigurationMap.builder().add("sys.user", adminUser).add("sys.password", adminPwd).build();
        }
        return adminConfig;
    }

    /**
     * Processes the user interaction to gather the details of a database user.
     *
     * @return a secured configuration of the prompted data
     */
    public SecureConfiguration promptDatabaseUser(SecureConfiguration connInfo) throws Exception  {
        return databaseUser(console, log, connInfo, conf, cmdOptions, true);
    }

    /**
     * Defaults to S; choosing S merges installParams with a specify.gateway.password flag and
     * hands them, along with the config and db-pool values, to the gateway prompt. C, or any
     * unmatched answer, returns an empty map.
     */
    public SecureConfiguration promptGatewayPassword(SecureConfiguration installParams) throws Exception {
        ConfigurationMap.Builder userConfigBuilder = ConfigurationMap.builder();

        TextOrTextSecret promptResult = GATEWAY_PWD_OPTIONS_PROMPT.prompt(console, "S");
        String choice = promptResult != null ? promptResult.getText() : null;
        // Upper-casing lets a lower-case "s" or "c" match the cases below.
        choice = choice.toUpperCase();
        switch (choice) {
            case "S": {
                ConfigurationMap.Builder gatewayInfoMap = ConfigurationMap.builder();
                gatewayInfoMap.add(installParams);
                gatewayInfoMap.add("specify.gateway.password", "true");
                SecureConfiguration passwdConfig = promptPlSqlGateway(gatewayInfoMap.build(), installParams.get("config"), installParams.get("db-pool"));
                userConfigBuilder.add(passwdConfig);
                userConfigBuilder.add("specify.gateway.password", "true");
                break;
            }
            case "C": {
                break;
            }
        }
        return userConfigBuilder.build();
    }

    /**
     * Defaults to G. G generates a password for ORDS_PUBLIC_USER and sets generate.password. S
     * prompts for a password and sets specify.password. C, or any unmatched answer, yields an
     * empty map.
     */
    public SecureConfiguration promptRuntimePassword(SecureConfiguration installParams) throws Exception{

        ConfigurationMap.Builder userConfigBuilder = ConfigurationMap.builder();

        TextOrTextSecret promptResult = RUNTIME_PWD_OPTIONS_PROMPT.prompt(console, "G");
        String choice = promptResult != null ? promptResult.getText() : null;
        choice = choice.toUpperCase();
        switch (choice) {
            case "G": {
                TextSecret password = generatePassword("ORDS_PUBLIC_USER");
                userConfigBuilder.add("user.public.password",password);
                userConfigBuilder.add("generate.password","true");
                break;
            } 
            case "S": {
                // The allowed password length depends on the database release year that an earlier
                // step stored in installParams.
                int maxPasswordLen = getMaxPasswordLength(installParams.get("db.release.year"));
                SecureConfiguration passwordConfig = promptProxyUser(console, maxPasswordLen);
                userConfigBuilder.add(passwordConfig);
                userConfigBuilder.add("specify.password","true");
                break;
            }
            case "C": {
                break;
            }
        }
        return userConfigBuilder.build();
    }
    
    public SecureConfiguration promptPlSqlGateway(SecureConfiguration connInfo, String configLoc, String dbPool) throws Exception  {
        return plSqlGateway(console, log, connInfo, conf, configLoc, dbPool, cmdOptions, true);
    }
    
    /**
     * Defaults to G, which generates a key and stores it under fusabase.secret.encKey with a
     * generate.baas.enc.key flag. S prompts through the console overload of this method and adds
     * the specify.password flag key. C returns an empty map.
     */
    public SecureConfiguration promptBAASEncryptionKey() throws Exception {

        ConfigurationMap.Builder userConfigBuilder = ConfigurationMap.builder();

        TextOrTextSecret promptResult = BAAS_ENCRYPTION_KEY_OPTIONS_PROMPT.prompt(console, "G");
        // The answer is upper-cased in the same step as the null check.
        String choice = promptResult != null ? promptResult.getText().toUpperCase() : null;
        switch (choice) {
            case "G": {
                TextSecret encryptionKey = SecretsUtil.generateBAASEncryptionKey();
                userConfigBuilder.add("fusabase.secret.encKey", encryptionKey);
                userConfigBuilder.add("generate.baas.enc.key","true");
                break;
            }
            case "S": {
                SecureConfiguration passwordConfig = promptBAASEncryptionKey(console);
                userConfigBuilder.add(passwordConfig);
                userConfigBuilder.add("specify.password","true");              
                break;
            }
            case "C": {
                break;
            }
        }        
        return userConfigBuilder.build();
    }

    /**
     * Decides whether the public user password must be prompted. The prompt-password option always
     * forces a prompt. Otherwise the installer value decides: install and cdb.install prompt;
     * cdb.upgrade prompts only when containers.info mentions "install", that is when some
     * container still needs a fresh install. Every other case returns just the ORDS_PUBLIC_USER
     * names with no password.
     */
    @SuppressWarnings("empty-statement")
    public SecureConfiguration publicUserSecretNotUsingConfig(SecureConfiguration schemaParams) throws IOException {
        SecureConfiguration pubUserSecrets;
        // Computed before branching, because every prompting path needs the same limit.
        int maxPasswordLen = getMaxPasswordLength(schemaParams.get("db.release.year"));
        if (cmdOptions.containsKey("prompt-password")) {
            pubUserSecrets = promptProxyUser(console, maxPasswordLen);
        } else {
            String processType = schemaParams.get("installer");
            log.fine("publicUserSecretNotUsingConfig(), Process Type: " + processType);
            ConfigurationMap.Builder pubUserConfigBuilder = ConfigurationMap.builder();
            if("install".equals(processType) || "cdb.install".equals(processType)) {
                return promptProxyUser(console, maxPasswordLen);
            } else if("cdb.upgrade".equals(processType)) {
                String containerInfo = schemaParams.get("containers.info");
                if (containerInfo!= null) {
                    // A plain substring test on the combined container info string, so a single
                    // container marked for install is enough to trigger the prompt.
                    boolean installNeeded = containerInfo.contains("install");
                    if (installNeeded) {
                        return promptProxyUser(console, maxPasswordLen);
                    }
                }
            } else if("upgrade".equals(processType)){
                
            } else if("none".equals(processType)){
                
            }
            // Reached for upgrade, none, an unknown or null installer value, or a cdb.upgrade with
            // nothing to install; both keys carry the fixed user name.
            pubUserConfigBuilder.add("db.username", "ORDS_PUBLIC_USER").add("user.name.public", "ORDS_PUBLIC_USER");
            pubUserSecrets = pubUserConfigBuilder.build();
        }
        return pubUserSecrets;
    }


    /**
     * The prompts are static and shared by all instances; the defaults are passed in when each
     * prompt is shown.
     */
    private static final Prompt ADMIN_USER_PROMPT = Prompt.builder()
            .headingInstruction(InstallCommandLineMessages.from("INFO_ADMIN_LOGIN"))
            .instruction(InstallCommandLineMessages.from("PROMPT_ADMIN_USER"))
            .build();

    /**
     * Each option carries its letter plus a key and value pair; the callers switch only on the
     * returned letter.
     */
    private static final Prompt RUNTIME_PWD_OPTIONS_PROMPT = Prompt.builder()
                    .headingInstruction(InstallCommandLineMessages.from("HDR_PROMPT_RUNTIME_PWD"))
                    .addAlphaOption("S", InstallCommandLineMessages.from("OPT_SPECIFY_OWN_PWD"), false, "specify.password", "true")
                    .addAlphaOption("G", InstallCommandLineMessages.from("OPT_GENERATE_PWD"), false, "generate.password", "true")
                    .addAlphaOption("C", InstallCommandLineMessages.from("OPT_CANCEL_CHG_PWD"), false, "C", "true")
                    .build();

    /**
     * Gateway prompt offers only specify or cancel, no generate option.
     */
    private static final Prompt GATEWAY_PWD_OPTIONS_PROMPT = Prompt.builder()
            .headingInstruction(InstallCommandLineMessages.from("HDR_PROMPT_RUNTIME_PWD"))
            .addAlphaOption("S", InstallCommandLineMessages.from("OPT_SPECIFY_OWN_PWD"), false,"specify.password", "true")
            .addAlphaOption("C", InstallCommandLineMessages.from("OPT_CANCEL_CHG_PWD"), false, "C", "true")
            .build();
    
    /**
     * Same S/G/C layout as the runtime password prompt, with texts taken from the BAAS message
     * bundle.
     */
    private static final Prompt BAAS_ENCRYPTION_KEY_OPTIONS_PROMPT = Prompt.builder()
            .headingInstruction(BAASMessages.from("HDR_PROMPT_BAAS_ENCRYPTION_KEY"))
                    .addAlphaOption("S", BAASMessages.from("OPT_SPECIFY_OWN_BAAS_ENCRYPTION_KEY"), false, "specify.password", "true")
                    .addAlphaOption("G", BAASMessages.from("OPT_GENERATE_BAAS_ENCRYPTION_KEY"), false, "generate.password", "true")
                    .addAlphaOption("C", BAASMessages.from("OPT_CANCEL_CHG_BAAS_ENCRYPTION_KEY"), false, "C", "true")
                    .build();

    /**
     * Fails with an IOException before any prompt when the console is missing.
     */
    public static Builder builder(final CommandConsole console, final Log log) throws IOException {
        if (console == null) throw new IOException(InstallCommandLineMessages.get("ERR_CONSOLE_MISSING"));
        return new Builder(console, log);
    }

    public static class Builder
    {
        private SecureConfiguration cmdOptions;
        private SecureConfiguration conf;
        private InstallType installType;

        private final CommandConsole console;
        private final Log log;

        Builder(final CommandConsole console, final Log log) {
            this.console = console;
            this.log = log;
        }

        public InteractiveUserDetails build() {
            // An empty map replaces a null so that the prompt methods can call get and containsKey
            // without null checks; conf and installType may still stay null.
            if (cmdOptions == null) cmdOptions = ConfigurationMap.empty();
            return new InteractiveUserDetails(console, log, cmdOptions, conf, installType);
        }

        public Builder cmdOptions(SecureConfiguration cmdOptions) {
            this.cmdOptions = cmdOptions;
            return this;
        }
        
        public Builder configuration(SecureConfiguration conf) {
            this.conf = conf;
            return this;
        }
        
        public Builder installType(InstallType installType) {
            this.installType = installType;
            return this;
        }
    }

}
