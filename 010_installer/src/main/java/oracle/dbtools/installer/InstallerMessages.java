/*
 * Turns installer message keys into display text by looking them up in the resource bundle that
 * shares this class's fully qualified name. One shared instance loads that bundle once, during
 * class initialization, for the default locale of that moment, and every static accessor delegates
 * to it. getString and format return finished text and put "!key!" in place of any key the bundle
 * lacks. from only packages a key and its arguments into a TranslatableMessage and does no lookup
 * itself. getInteger reads a value as a number, and getBundle hands out either the shared bundle
 * or a fresh one for a chosen locale.
 */
package oracle.dbtools.installer;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import oracle.dbtools.common.TranslatableMessage;

/**
 * Each public constant holds a string equal to its own name and is meant to be passed as the key
 * to the lookup methods below. A constant whose key has no entry in the properties bundle still
 * compiles, but getString and format then return the "!KEY!" marker at run time instead of text.
 */
public class InstallerMessages {
/**
 * Key constants are listed in no particular grouping. To add one, add the constant here and a
 * matching entry to the bundle under exactly the same name, because keys are matched
 * case-sensitively.
 */
public static final String ERRORRUNSCRIPT = "ERRORRUNSCRIPT";
public static final String CLI_EXPORT_COMPLETED = "CLI_EXPORT_COMPLETED";
public static final String LOG_HDR1_TYPE_CDB_UPGRADE = "LOG_HDR1_TYPE_CDB_UPGRADE";
public static final String INSTALL_COMPLETED = "INSTALL_COMPLETED";
public static final String IMPORT_COMPLETED = "IMPORT_COMPLETED";
public static final String CON_CHANGE_PASSWORD = "CON_CHANGE_PASSWORD";
public static final String IMPORT_METADATA = "IMPORT_METADATA";
public static final String LOG_GENERIC_OPERATION_FAILED = "LOG_GENERIC_OPERATION_FAILED";
public static final String ERRORMISSINGPARAMS = "ERRORMISSINGPARAMS";
public static final String ERROR_MISSING_PROD_VER = "ERROR_MISSING_PROD_VER";
public static final String UPGRADE_COMPLETED = "UPGRADE_COMPLETED";
public static final String INFO_MIGRATEAPEX = "INFO_MIGRATEAPEX";
public static final String INFO_APEXCDN = "INFO_APEXCDN";
public static final String ERRORSCRIPTINFO = "ERRORSCRIPTINFO";
public static final String MIGRATE_DATA = "MIGRATE_DATA";
public static final String LOG_SUB_HDR1_DB_NAME = "LOG_SUB_HDR1_DB_NAME";
public static final String CLI_CON_UNINSTALL_COMPLETED = "CLI_CON_UNINSTALL_COMPLETED";
public static final String LOG_HDR1_TYPE_UPGRADE = "LOG_HDR1_TYPE_UPGRADE";
public static final String LOG_GENERIC_STATE_UPDATE_FAILED = "LOG_GENERIC_STATE_UPDATE_FAILED";
public static final String ERR_GENERIC_UNAVAILABLE_STATUS = "ERR_GENERIC_UNAVAILABLE_STATUS";
public static final String ERR_GENERIC_BAAS_LEGACY_VERSION = "ERR_GENERIC_BAAS_LEGACY_VERSION";
public static final String LOG_HDR_DB_PDB_SEED = "LOG_HDR_DB_PDB_SEED";
public static final String LOG_HDR1_DBPROD = "LOG_HDR1_DBPROD";
public static final String ERR_GENERIC_INVALID_BAAS_STATE = "ERR_GENERIC_INVALID_BAAS_STATE";
public static final String LOG_SUB_HDR1_EXECUTE_SCRIPTS = "LOG_SUB_HDR1_EXECUTE_SCRIPTS";
public static final String ERR_GENERIC_MISSING_SCRIPTS = "ERR_GENERIC_MISSING_SCRIPTS";
public static final String GENERIC_NO_OP = "GENERIC_NO_OP";
public static final String CLI_CHANGE_PASSWORD_COMPLETED = "CLI_CHANGE_PASSWORD_COMPLETED";
public static final String ERR_GENERIC_NEWER_VERSION = "ERR_GENERIC_NEWER_VERSION";
public static final String CONFIGURE_GATEWAY = "CONFIGURE_GATEWAY";
public static final String DISABLE_LOCKDOWN = "DISABLE_LOCKDOWN";
public static final String ENABLE_CON_LOCKDOWN = "ENABLE_CON_LOCKDOWN";
public static final String RESET_PASSWORDS_COMPLETED = "RESET_PASSWORDS_COMPLETED";
public static final String CLI_CONFIGURE_COMPLETED = "CLI_CONFIGURE_COMPLETED";
public static final String EXPORT_COMPLETED = "EXPORT_COMPLETED";
public static final String LOG_HDR1_VER = "LOG_HDR1_VER";
public static final String CHANGE_PASSWORD = "CHANGE_PASSWORD";
public static final String LOG_HDR1_REL = "LOG_HDR1_REL";
public static final String CON_MIGRATE_COMPLETED = "CON_MIGRATE_COMPLETED";
public static final String ERR_GENERIC_BAAS_VERSION_VIEW = "ERR_GENERIC_BAAS_VERSION_VIEW";
public static final String DESCRIPTION = "DESCRIPTION";
public static final String LOG_HDR1_TYPE_REMOVE_CONFIGURE = "LOG_HDR1_TYPE_REMOVE_CONFIGURE";
public static final String ERR_GENERIC_FAILURE_STATE_UPDATE = "ERR_GENERIC_FAILURE_STATE_UPDATE";
public static final String ERR_GENERIC_UPGRADE_XML_NOT_FOUND = "ERR_GENERIC_UPGRADE_XML_NOT_FOUND";
public static final String INFO_GRANTPRIV = "INFO_GRANTPRIV";
public static final String ERROR_PRIV_REINSTALL_DOC = "ERROR_PRIV_REINSTALL_DOC";
public static final String LOG_INFO_MSG = "LOG_INFO_MSG";
public static final String RESTART_FILE_CREATED = "RESTART_FILE_CREATED";
public static final String INSTALL_SCHEMA = "INSTALL_SCHEMA";
public static final String LOG_HDR1_TYPE_INSTALL = "LOG_HDR1_TYPE_INSTALL";
public static final String ERR_RESOURCE_NULL = "ERR_RESOURCE_NULL";
public static final String ERROR_ADB_USERS = "ERROR_ADB_USERS";
public static final String GENERIC_INSTALL = "GENERIC_INSTALL";
public static final String LOG_HDR1_TYPE_UNINSTALL = "LOG_HDR1_TYPE_UNINSTALL";
public static final String GENERIC_UPGRADE = "GENERIC_UPGRADE";
public static final String ERRORMIGRATE = "ERRORMIGRATE";
public static final String NOTFOUND_ENTRY_NAME = "NOTFOUND_ENTRY_NAME";
public static final String LOG_HDR1_TYPE_CDB_UNINSTALL = "LOG_HDR1_TYPE_CDB_UNINSTALL";
public static final String CHANGE_PASSWORD_COMPLETED = "CHANGE_PASSWORD_COMPLETED";
public static final String PARAMNOTFOUND = "PARAMNOTFOUND";
public static final String ERR_GENERIC_MISSING_DEFINITION = "ERR_GENERIC_MISSING_DEFINITION";
public static final String NOTFOUND_ATTR_NAME = "NOTFOUND_ATTR_NAME";
public static final String LOG_HDR_DB_APP_PDB = "LOG_HDR_DB_APP_PDB";
public static final String ERR_GENERIC_INVALID_FEATURE_VERSION = "ERR_GENERIC_INVALID_FEATURE_VERSION";
public static final String ERROR_MISSING_SCHEMA_VER = "ERROR_MISSING_SCHEMA_VER";
public static final String ERROR_MISSING_PDBSEED = "ERROR_MISSING_PDBSEED";
public static final String REMOVE_CONFIGURED_GATEWAY = "REMOVE_CONFIGURED_GATEWAY";
public static final String ERRORINVALIDSCHEMAVER = "ERRORINVALIDSCHEMAVER";
public static final String CON_UNCONFIGURE_COMPLETED = "CON_UNCONFIGURE_COMPLETED";
public static final String UNCONFIGURE_COMPLETED = "UNCONFIGURE_COMPLETED";
public static final String LOG_HDR_DB_APP_ROOT = "LOG_HDR_DB_APP_ROOT";
public static final String ERR_GENERIC_INVALID_FAILURE_STATE_POLICY = "ERR_GENERIC_INVALID_FAILURE_STATE_POLICY";
public static final String ERROR_CONFIGURE = "ERROR_CONFIGURE";
public static final String CON_CONFIGURE_COMPLETED = "CON_CONFIGURE_COMPLETED";
public static final String ERR_GENERIC_MISSING_PROD_ABBR = "ERR_GENERIC_MISSING_PROD_ABBR";
public static final String CLI_CON_REPAIR_COMPLETED = "CLI_CON_REPAIR_COMPLETED";
public static final String INFO_CREATEDBOBJ = "INFO_CREATEDBOBJ";
public static final String CON_VALIDATE = "CON_VALIDATE";
public static final String CON_RESET_PASSWORD = "CON_RESET_PASSWORD";
public static final String CLI_CON_UPGRADE_COMPLETED = "CLI_CON_UPGRADE_COMPLETED";
public static final String LOG_HDR1_TYPE_CDB_REPAIR = "LOG_HDR1_TYPE_CDB_REPAIR";
public static final String ERR_GENERIC_INVALID_STATE_SCRIPT_COUNT = "ERR_GENERIC_INVALID_STATE_SCRIPT_COUNT";
public static final String LOG_FILE_CREATED = "LOG_FILE_CREATED";
public static final String CLI_RESET_PASSWORDS_COMPLETED = "CLI_RESET_PASSWORDS_COMPLETED";
public static final String CLI_CON_INSTALL_COMPLETED = "CLI_CON_INSTALL_COMPLETED";
public static final String VALIDATE_COMPLETED = "VALIDATE_COMPLETED";
public static final String ERR_GENERIC_UNKNOWN_INSTALL_ACTION = "ERR_GENERIC_UNKNOWN_INSTALL_ACTION";
public static final String UNINSTALL_COMPLETED = "UNINSTALL_COMPLETED";
public static final String ERR_INVALID_VERSION = "ERR_INVALID_VERSION";
public static final String GENERIC_UNINSTALL = "GENERIC_UNINSTALL";
public static final String ERR_GENERIC_INVALID_INSTALLTYPE = "ERR_GENERIC_INVALID_INSTALLTYPE";
public static final String LOG_HDR1_TYPE_REPAIR = "LOG_HDR1_TYPE_REPAIR";
public static final String ERROR_MISSING_CDBROOT = "ERROR_MISSING_CDBROOT";
public static final String CLI_UPGRADE_COMPLETED = "CLI_UPGRADE_COMPLETED";
public static final String CLI_UNCONFIGURE_COMPLETED = "CLI_UNCONFIGURE_COMPLETED";
public static final String CON_VALIDATE_COMPLETED = "CON_VALIDATE_COMPLETED";
public static final String CLI_ADB_COMPLETED = "CLI_ADB_COMPLETED";
public static final String ERR_GENERIC_MISMATCH_VERSIONS = "ERR_GENERIC_MISMATCH_VERSIONS";
public static final String INFO_PREREQ = "INFO_PREREQ";
public static final String LOG_HDR_USER = "LOG_HDR_USER";
public static final String LOG_HDR_DB_ROOT = "LOG_HDR_DB_ROOT";
public static final String ERROR_REMOVE_CONFIGURE = "ERROR_REMOVE_CONFIGURE";
public static final String CON_UPGRADE_COMPLETED = "CON_UPGRADE_COMPLETED";
public static final String CLI_MIGRATE_COMPLETED = "CLI_MIGRATE_COMPLETED";
public static final String LOG_HDR_DB_PDB = "LOG_HDR_DB_PDB";
public static final String ERROR_INSUFFICIENT_PRIV = "ERROR_INSUFFICIENT_PRIV";
public static final String CON_INSTALL_COMPLETED = "CON_INSTALL_COMPLETED";
public static final String CLI_CON_MIGRATE_COMPLETED = "CLI_CON_MIGRATE_COMPLETED";
public static final String UPGRADE_SCHEMA = "UPGRADE_SCHEMA";
public static final String VALIDATE_ORDS = "VALIDATE_ORDS";
public static final String INFO_CREATEUSER = "INFO_CREATEUSER";
public static final String GENERIC_REPAIR = "GENERIC_REPAIR";
public static final String ERROR_ORDS_VERSION = "ERROR_ORDS_VERSION";
public static final String CON_UNINSTALL_COMPLETED = "CON_UNINSTALL_COMPLETED";
public static final String LOG_HDR1_TYPE_CONFIGURE = "LOG_HDR1_TYPE_CONFIGURE";
public static final String ERRORLOGDIR = "ERRORLOGDIR";
public static final String UNINSTALL_ORDS = "UNINSTALL_ORDS";
public static final String INFO_CREATESCHEMA = "INFO_CREATESCHEMA";
public static final String ENABLE_LOCKDOWN = "ENABLE_LOCKDOWN";
public static final String CLI_CON_RESET_PASSWD_COMPLETED = "CLI_CON_RESET_PASSWD_COMPLETED";
public static final String ERR_CONTENT_NULL = "ERR_CONTENT_NULL";
public static final String CLI_INSTALL_COMPLETED = "CLI_INSTALL_COMPLETED";
public static final String INFO_ADB_RUNTIME_USER = "INFO_ADB_RUNTIME_USER";
public static final String ERRORTEAMFOLDER = "ERRORTEAMFOLDER";
public static final String LOG_HDR_UPGRADE = "LOG_HDR_UPGRADE";
public static final String ERR_GENERIC_INVALID_SCHEMA_STATE = "ERR_GENERIC_INVALID_SCHEMA_STATE";
public static final String ERR_GENERIC_CHECKPOINT_ARGUMENTS = "ERR_GENERIC_CHECKPOINT_ARGUMENTS";
public static final String LOG_HDR_INSTALL = "LOG_HDR_INSTALL";
public static final String DISABLE_CON_LOCKDOWN = "DISABLE_CON_LOCKDOWN";
public static final String CON_RESET_PASSWD_COMPLETED = "CON_RESET_PASSWD_COMPLETED";
public static final String LOG_HDR1_DATE = "LOG_HDR1_DATE";
public static final String UPGRADE_INTERIM = "UPGRADE_INTERIM";
public static final String ERR_GENERIC_NULL_INSTALLTYPE = "ERR_GENERIC_NULL_INSTALLTYPE";
public static final String CLI_IMPORT_COMPLETED = "CLI_IMPORT_COMPLETED";
public static final String CLI_UNINSTALL_COMPLETED = "CLI_UNINSTALL_COMPLETED";
public static final String NOTFOUND_SCRIPT_ATTR_NAME = "NOTFOUND_SCRIPT_ATTR_NAME";
public static final String LOG_HDR1_DBNAME = "LOG_HDR1_DBNAME";
public static final String LOG_SUB_HDR1_CON_NAME = "LOG_SUB_HDR1_CON_NAME";
public static final String ERR_GENERIC_UPGRADE_XML_MISSING_TEAM = "ERR_GENERIC_UPGRADE_XML_MISSING_TEAM";
public static final String CONFIGURE_COMPLETED = "CONFIGURE_COMPLETED";
public static final String LOG_HDR_DATE = "LOG_HDR_DATE";
public static final String EXPORT_METADATA = "EXPORT_METADATA";
public static final String RESET_PASSWORD = "RESET_PASSWORD";
public static final String CON_UPGRADE = "CON_UPGRADE";
public static final String DOTS_3 = "DOTS_3";
public static final String ERRORWRITELOGFILE = "ERRORWRITELOGFILE";
public static final String MIGRATE_COMPLETED = "MIGRATE_COMPLETED";
public static final String INFO_ADB_GATEWAY_USER = "INFO_ADB_GATEWAY_USER";
public static final String CON_INSTALL = "CON_INSTALL";
public static final String LOG_HDR1_TYPE_CDB_INSTALL = "LOG_HDR1_TYPE_CDB_INSTALL";
public static final String CLI_REPAIR_COMPLETED = "CLI_REPAIR_COMPLETED";
public static final String CON_UNINSTALL = "CON_UNINSTALL";
public static final String LOG_HDR_DB_APP_SEED = "LOG_HDR_DB_APP_SEED";
public static final String ERR_GENERIC_UPGRADE_XML_MISSING_SCRIPT = "ERR_GENERIC_UPGRADE_XML_MISSING_SCRIPT";

	/**
	 * The base name equals this class's qualified name, so the properties files are resolved from
	 * the same package path through this class's class loader.
	 */
	private static final String BUNDLE_NAME = "oracle.dbtools.installer.InstallerMessages"; //$NON-NLS-1$

    /**
     * Built during static initialization. If no bundle exists for the base name,
     * ResourceBundle.getBundle throws MissingResourceException from the constructor, and the first
     * use of the class fails with an initialization error rather than a per-call fallback.
     */
    private static final InstallerMessages INSTANCE = new InstallerMessages();

    /**
     * Fixed at construction. Changing Locale's default later does not affect it; use
     * getBundle(Locale) for another locale.
     */
    private final ResourceBundle m_bundle;

    // Ensure singleton
    private InstallerMessages() {
        // Passing this class's loader ties resolution to the classpath that loaded the installer
        // classes rather than to the caller's context loader.
        m_bundle = ResourceBundle.getBundle(BUNDLE_NAME, Locale.getDefault(), InstallerMessages.class.getClassLoader());
    }

    /**
     * Delegates with an empty argument array, so the message carries no substitution values.
     */
    public static TranslatableMessage from(String messageId) {
    	return from(messageId, new Object[0]);
    }

    public static TranslatableMessage from(String messageId, Object... arguments) {
    	// Packages this class, the key, an empty string and the arguments into a
    	// TranslatableMessage. No bundle lookup happens in this method, so an unknown key is not
    	// detected when the message is created.
    	return new TranslatableMessage(InstallerMessages.class, messageId, "", arguments);
    }

    /**
     * Returns the raw bundle text with no argument substitution. A missing key is not an error
     * here: the char '!' concatenated with a String yields a String, so a missing key "FOO" gives
     * "!FOO!", which shows up visibly in output. A null key is passed straight to
     * ResourceBundle.getString, which throws NullPointerException, and that exception is not
     * caught.
     */
    protected String getStringImpl(String key) {
        try {
            return m_bundle.getString(key);
        }
        catch (MissingResourceException e) {
            return '!' + key + '!';
        }
    }

    /**
     * Static entry point that goes through the shared instance, so the result always comes from
     * the bundle loaded at class initialization.
     */
    public static String getString(String key) {
        return INSTANCE.getStringImpl(key);
    }

    /**
     * Short alias for getString with identical behaviour, including the "!key!" fallback.
     */
    public static String get(String key) {
        return getString(key);
    }

    /**
     * Uses the bundle text as a MessageFormat pattern. For example, the pattern "Log file {0}
     * created" with the argument "install.log" becomes "Log file install.log created". Under
     * MessageFormat rules a single quote in the pattern starts quoted text, so a literal
     * apostrophe must be written as two quotes. A missing key returns the "!key!" marker and
     * ignores the arguments. A malformed pattern makes MessageFormat throw
     * IllegalArgumentException, which is not caught here.
     */
    protected String formatImpl(String key, Object... arguments) {
        try {
            return MessageFormat.format(m_bundle.getString(key), arguments);
        }
        catch (MissingResourceException e) {
            return '!' + key + '!';
        }
    }

    /**
     * Static form of formatImpl against the shared bundle. Unused arguments are ignored, and
     * placeholders with no matching argument stay in the output as written, for example "{1}".
     */
    public static String format(String key, Object... arguments) {
        return INSTANCE.formatImpl(key, arguments);
    }

    /**
     * Derives an Integer from the entry's text in two ways. If the value is a single letter, the
     * result is that letter's character code: "A" gives 65. Otherwise the text is parsed as a
     * decimal integer: "42" gives 42, and a single digit such as "7" is not a letter, so it parses
     * to 7. A missing key yields "!KEY!", which is neither a single letter nor a number, so
     * Integer.valueOf throws NumberFormatException. Non-numeric text fails the same way.
     */
    public final Integer getIntegerImpl(final String key) {
        final String s = getStringImpl(key);

        // A single letter value yields its character code
        if (s.length() == 1 && Character.isLetter(s.charAt(0))) {
            // The char widens to int, so the Integer holds the UTF-16 code unit of the letter.
            return new Integer(s.charAt(0));
        }
        else {
            // Text with surrounding spaces or a leading '+' beyond what Integer.valueOf accepts
            // also throws NumberFormatException here.
            return Integer.valueOf(s);
        }
    }

    /**
     * Static access to getIntegerImpl. Callers must handle NumberFormatException for missing or
     * non-numeric entries, because no fallback value is returned.
     */
    public static Integer getInteger(final String key) {
        return INSTANCE.getIntegerImpl(key);
    }

    /**
     * Performs a separate ResourceBundle lookup on each call and does not touch the shared
     * instance. A null locale means the default locale at the time of the call, which can differ
     * from the locale the shared bundle was loaded with. This lookup throws
     * MissingResourceException if the base name cannot be resolved.
     */
    public static ResourceBundle getBundle(Locale locale) {
        return ResourceBundle.getBundle(BUNDLE_NAME, locale == null ? Locale.getDefault() : locale,
                                        InstallerMessages.class.getClassLoader());
    }

    /**
     * Returns the same bundle object the static lookup methods use, loaded at class initialization
     * for the default locale of that moment.
     */
    public static ResourceBundle getBundle() {
        return INSTANCE.m_bundle;
    }
}
