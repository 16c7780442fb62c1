/*
 * Supplies the interactive installer's shared prompts and lookups, each returning its answers as a
 * small configuration that callers merge into their parameters. Folders and pool settings come
 * from the command options and the configuration folder's files; user names take defaults from
 * those, and passwords are then asked as transient input, optionally checked by signing in.
 * Confirmed secrets are asked twice and checked against a length limit. Random passwords come from
 * one SecureRandom shared by all instances.
 */
package oracle.dbtools.installer.cli.install;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;

import oracle.dbtools.cmdline.Prompt;
import oracle.dbtools.cmdline.io.CommandConsole;
import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.common.TextOrTextSecret;
import oracle.dbtools.common.install.InstallerException;
import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.core.secrets.TextSecret;
import oracle.dbtools.installer.cli.BAASMessages;
import oracle.dbtools.installer.cli.BaseCLI;
import oracle.dbtools.installer.cli.InstallCommandLineMessages;
import oracle.dbtools.installer.conn.VerifyConnection;
import oracle.dbtools.plugin.api.i18n.Translatable;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * The prompts that the interactive installer steps share: the configuration folder and a pool's
 * settings, database users and their passwords, and the Fusabase encryption key.
 */
public abstract class BaseInteractive extends BaseCLI {
    private static final String PUBLIC_USER = "ORDS_PUBLIC_USER";
    private static final String TNS_ADMIN = "oracle.net.tns_admin";
    /**
     * Upper- and lower-case letters and digits without I, O, l, 0 and 1: 57 characters in all.
     */
    private static final String PASSWORD_CHARACTERS = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * The configuration folder ("config"), as an absolute path.
     *
     * @param required whether its absence fails
     */
    protected SecureConfiguration configLocationOption(Log log, SecureConfiguration cmdOptions, boolean required) {
        String config = cmdOptions.get("config");
        if (config == null) {
            if (required) {
                throw new InstallerException(InstallCommandLineMessages.get("ERR_CONFIG_FOLDER_MISSING"));
            }
            // When the folder is not required and absent, an empty configuration is returned, so a
            // later get of config yields null.
            return ConfigurationMap.empty();
        }
        // A relative folder is made absolute against the working folder and normalised, so later
        // path lookups do not depend on how it was typed.
        String folder = Paths.get(config).toAbsolutePath().normalize().toString();
        log.fine("config = " + folder);
        return ConfigurationMap.builder().add("config", folder).build();
    }

    /**
     * The global settings with the pool's over them, or null when the pool does not exist. As for
     * the pool itself, the driver's network folder is the configuration folder unless they give it.
     */
    protected SecureConfiguration getConfiguration(Log log, String config, String pool) throws IOException {
        Path poolFile = Paths.get(config).resolve("databases").resolve(pool).resolve("pool.xml");
        // A missing pool.xml means the pool does not exist, whatever the global settings hold.
        if (!Files.isRegularFile(poolFile)) {
            log.fine("No pool settings in " + poolFile);
            return null;
        }
        // Each later add is over the earlier ones, which is why the network folder default comes
        // first and the pool file last.
        return ConfigurationMap.builder().add(TNS_ADMIN, config)
                .add(ConfigurationMap.read(Paths.get(config).resolve("global").resolve("settings.xml")))
                .add(ConfigurationMap.read(poolFile)).build();
    }

    /**
     * Asks for a database user (db.username) and password (db.password), signing in with them
     * when {@code verify} is set.
     */
    protected SecureConfiguration databaseUser(CommandConsole console, Log log, SecureConfiguration connInfo,
            SecureConfiguration conf, SecureConfiguration cmdOptions, boolean verify) throws Exception {
        // With a configuration the stored db.username is the default and the db-user option is
        // ignored; without one, the option is the default.
        String defaultUser = conf != null ? conf.get("db.username") : cmdOptions.get("db-user");
        return user(console, log, connInfo, InstallCommandLineMessages.from("PROMPT_DB_USER"), defaultUser, "db.username",
                "db.password", verify);
    }

    /**
     * Asks for the PL/SQL gateway user (plsql.gateway.user) and, when
     * {@code specify.gateway.password} is set, its password (plsql.gateway.password).
     */
    protected SecureConfiguration plSqlGateway(CommandConsole console, Log log, SecureConfiguration connInfo,
            SecureConfiguration conf, String configLoc, String dbPool, SecureConfiguration cmdOptions, boolean verify)
            throws Exception {
        SecureConfiguration existing = conf != null ? conf : getConfiguration(log, configLoc, dbPool);
        // The gateway-user option beats the stored user; when neither gives one there is no
        // default.
        String defaultUser = cmdOptions.get("gateway-user") != null ? cmdOptions.get("gateway-user")
                : existing != null ? existing.get("plsql.gateway.user") : null;
        // Unless the connection asks for a gateway password, only the name is asked, and no answer
        // gives a null user instead of an error.
        if (!"true".equals(connInfo.get("specify.gateway.password"))) {
            TextOrTextSecret answer = Prompt.builder().instruction(InstallCommandLineMessages.from("PROMPT_GATEWAY_USER"))
                    .build().prompt(console, defaultUser);
            return ConfigurationMap.builder().add("plsql.gateway.user", answer == null ? null : answer.getText()).build();
        }
        return user(console, log, connInfo, InstallCommandLineMessages.from("PROMPT_GATEWAY_USER"), defaultUser,
                "plsql.gateway.user", "plsql.gateway.password", verify);
    }

    private SecureConfiguration user(CommandConsole console, Log log, SecureConfiguration connInfo, Translatable question,
            String defaultUser, String userKey, String passwordKey, boolean verify) throws Exception {
        TextOrTextSecret user = Prompt.builder().instruction(question).build().prompt(console, defaultUser);
        // Only a missing user name fails; a missing password is passed on as null.
        if (user == null) {
            throw new InstallerException(InstallCommandLineMessages.get("ERR_NO_ANSWER"));
        }
        TextOrTextSecret password = Prompt.builder()
                .instruction(InstallCommandLineMessages.from("PROMPT_DB_PASSWORD", user.getText()), Prompt.Type.TRANSIENT_PASSWORD)
                .build().prompt(console);
        TextSecret secret = password == null ? null : password.getSecret();
        // When verifying, the returned configuration is whatever VerifyConnection.verifyUser
        // yields under the given user and password keys, rather than the plain pair below.
        if (verify) {
            return VerifyConnection.builder(console, log).connectionParameters(connInfo).username(user.getText())
                    .encryptedPassword(secret).interactive(true).userType(userKey).passwordKey(passwordKey).build()
                    .verifyUser();
        }
        return ConfigurationMap.builder().add(userKey, user.getText()).add(passwordKey, secret).build();
    }

    /**
     * A new random password, one that does not contain the user's name.
     */
    protected TextSecret generatePassword(String user) {
        // Draws 24 characters, each uniformly from the 57 allowed, and starts again whenever the
        // result contains the user name regardless of case.
        while (true) {
            char[] chars = new char[24];
            for (int i = 0; i < chars.length; i++) {
                chars[i] = PASSWORD_CHARACTERS.charAt(RANDOM.nextInt(PASSWORD_CHARACTERS.length()));
            }
            String password = new String(chars);
            if (!password.toUpperCase().contains(user.toUpperCase())) {
                return TextSecret.of(password);
            }
        }
    }

    /**
     * Passwords may be 1024 bytes long from release 23, 30 before.
     */
    protected int getMaxPasswordLength(String releaseYear) {
        // For example 23 or 24 gives 1024 and 21 gives 30; a null year gives 30, and a year that
        // is not a number throws NumberFormatException.
        return releaseYear != null && Integer.parseInt(releaseYear) >= 23 ? 1024 : 30;
    }

    /**
     * Asks twice for the password of ORDS_PUBLIC_USER.
     */
    protected SecureConfiguration promptProxyUser(CommandConsole console, int maxPasswordLength) throws IOException {
        TextSecret password = confirmedSecret(console, InstallCommandLineMessages.from("PROMPT_DB_PASSWORD", PUBLIC_USER),
                maxPasswordLength);
        // The public user's name goes under both db.username and user.name.public, its password
        // under user.public.password.
        return ConfigurationMap.builder().add("db.username", PUBLIC_USER).add("user.name.public", PUBLIC_USER)
                .add("user.public.password", password).build();
    }

    /**
     * Asks twice for the Fusabase encryption key (fusabase.secret.encKey).
     */
    protected SecureConfiguration promptBAASEncryptionKey(CommandConsole console) throws IOException {
        return ConfigurationMap.builder().add("fusabase.secret.encKey",
                confirmedSecret(console, BAASMessages.from("PROMPT_BAAS_ENCRYPTION_KEY"), Integer.MAX_VALUE)).build();
    }

    private TextSecret confirmedSecret(CommandConsole console, Translatable question, int maxLength) throws IOException {
        Prompt first = Prompt.builder().instruction(question, Prompt.Type.TRANSIENT_PASSWORD).build();
        Prompt again = Prompt.builder().instruction(InstallCommandLineMessages.from("PROMPT_CONFIRM_PASSWORD"),
                Prompt.Type.TRANSIENT_PASSWORD).build();
        // Loops until both entries match and fit; a mismatch or an overlong secret only prints a
        // message and asks both again.
        while (true) {
            TextOrTextSecret secret = first.prompt(console);
            // The confirmation is asked only after a first answer, so a null at either prompt ends
            // in the exception below.
            TextOrTextSecret confirmed = secret == null ? null : again.prompt(console);
            if (confirmed == null) {
                throw new InstallerException(InstallCommandLineMessages.get("ERR_NO_ANSWER"));
            }
            // Matching is checked before length, so a mismatched pair is reported as such even
            // when it is also too long.
            if (!secret.getSecret().equals(confirmed.getSecret())) {
                console.println(InstallCommandLineMessages.get("ERR_PASSWORDS_DIFFER"));
            } else if (secret.getSecret().length() > maxLength) {
                console.println(InstallCommandLineMessages.format("ERR_PASSWORD_TOO_LONG", maxLength));
            } else {
                return secret.getSecret();
            }
        }
    }
}
