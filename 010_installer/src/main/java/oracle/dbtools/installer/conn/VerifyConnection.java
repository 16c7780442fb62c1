/*
 * Confirms the builder's user and password by opening a connection through UserConnect, and
 * returns them in a fresh configuration under the keys the builder names. Each SQLException ends
 * the run when the mode is not interactive or the third try has failed. Otherwise the error is
 * shown, a new password is prompted for and the loop retries. The instance keeps the Builder
 * itself as its settings, so setters called after build still change what verifyUser uses.
 */
package oracle.dbtools.installer.conn;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;

import oracle.dbtools.cmdline.Prompt;
import oracle.dbtools.cmdline.io.CommandConsole;
import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.common.TextOrTextSecret;
import oracle.dbtools.common.install.InstallerException;
import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.core.secrets.TextSecret;
import oracle.dbtools.installer.cli.InstallCommandLineMessages;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Checks that a user can sign in to the database. Interactively, a rejected password is asked for
 * again, up to three tries in all.
 */
public final class VerifyConnection {
    /**
     * Total connection attempts, counting the first one made with the given password.
     */
    private static final int TRIES = 3;

    private final CommandConsole console;
    private final Log log;
    private final Builder settings;

    private VerifyConnection(CommandConsole console, Log log, Builder settings) {
        this.console = console;
        this.log = log;
        this.settings = settings;
    }

    public static Builder builder(CommandConsole console, Log log) {
        return new Builder(console, log);
    }

    /**
     * Signs in, and gives the user and password under their keys; with the database release, also
     * db.release.year (the major version), db.version and db.product.
     */
    public SecureConfiguration verifyUser() throws Exception {
        // A local copy, so a password entered on a retry is used and returned without changing the
        // builder.
        TextSecret password = settings.password;
        // There is no loop condition: every path returns or throws, the third failure at the
        // latest.
        for (int tries = 1;; tries++) {
            // The role is null, so the user signs in without internal_logon; the connection only
            // proves the sign-in and supplies metadata, and it is closed once the result is built.
            try (Connection conn = UserConnect.getConnection(log, null, settings.connectionParameters, settings.username,
                    password, true)) {
                // The returned password is the one that worked, which after a retry is the typed
                // one.
                ConfigurationMap.Builder result = ConfigurationMap.builder().add(settings.userType, settings.username)
                        .add(settings.passwordKey, password);
                if (settings.includeDbRelease) {
                    DatabaseMetaData meta = conn.getMetaData();
                    // Major version 19 with minor version 3 gives db.release.year 19 and
                    // db.version 19.3.
                    result.add("db.release.year", String.valueOf(meta.getDatabaseMajorVersion()))
                          .add("db.version", meta.getDatabaseMajorVersion() + "." + meta.getDatabaseMinorVersion())
                          .add("db.product", meta.getDatabaseProductName());
                }
                return result.build();
            } catch (SQLException e) {
                String message = InstallCommandLineMessages.format("ERR_CONNECTION", settings.username, e.getMessage());
                // tries counts the failed attempt: with TRIES at 3, failures 1 and 2 prompt again
                // and failure 3 throws.
                if (!settings.interactive || tries >= TRIES) {
                    throw new InstallerException(message);
                }
                console.println(message);
                // Re-prompts with the builder's password type, which is transient by default.
                TextOrTextSecret answer = Prompt.builder()
                        .instruction(InstallCommandLineMessages.from("PROMPT_DB_PASSWORD", settings.username),
                                settings.passwordType)
                        .build().prompt(console);
                // A null answer ends the retries with the last connection error.
                if (answer == null) {
                    throw new InstallerException(message);
                }
                // Only SQLException is retried; an InstallerException from the user-name check
                // passes straight out, because it is not a SQLException.
                password = answer.getSecret();
            }
        }
    }

    public static final class Builder {
        private final CommandConsole console;
        private final Log log;
        /**
         * Given whole to UserConnect, so db.url or the connection-type keys decide which database
         * is reached.
         */
        private SecureConfiguration connectionParameters;
        private String username;
        private TextSecret password;
        /**
         * False by default, so a failed sign-in throws at once unless interactive(true) is set.
         */
        private boolean interactive;
        private String userType;
        /**
         * The key the working password is returned under.
         */
        private String passwordKey;
        private Prompt.Type passwordType = Prompt.Type.TRANSIENT_PASSWORD;
        /**
         * When set, the open connection's metadata adds the release keys to the result.
         */
        private boolean includeDbRelease;

        private Builder(CommandConsole console, Log log) {
            this.console = console;
            this.log = log;
        }

        public Builder connectionParameters(SecureConfiguration connectionParameters) {
            this.connectionParameters = connectionParameters;
            return this;
        }

        public Builder username(String username) {
            this.username = username;
            return this;
        }

        public Builder encryptedPassword(TextSecret password) {
            this.password = password;
            return this;
        }

        public Builder interactive(boolean interactive) {
            this.interactive = interactive;
            return this;
        }

        /** The key the user name is given under, such as sys.user. */
        public Builder userType(String userType) {
            this.userType = userType;
            return this;
        }

        public Builder passwordKey(String passwordKey) {
            this.passwordKey = passwordKey;
            return this;
        }

        public Builder passwordType(Prompt.Type passwordType) {
            this.passwordType = passwordType;
            return this;
        }

        public Builder includeDbRelease(boolean includeDbRelease) {
            this.includeDbRelease = includeDbRelease;
            return this;
        }

        /**
         * Autonomous databases are reached through the same connection settings here.
         */
        public Builder useAdbConnection(boolean useAdbConnection) {
            return this;
        }

        public VerifyConnection build() {
            return new VerifyConnection(console, log, this);
        }
    }
}
