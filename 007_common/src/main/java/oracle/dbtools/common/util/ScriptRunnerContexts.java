package oracle.dbtools.common.util;

import java.sql.Connection;
import java.util.Set;

import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.SQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.restricted.RunnerRestrictedLevel;

/**
 * Utility functions for SqlDeveloper Script Running.
 *
 * Contains utility functions for checking usage restrictions on SQL scripts.
 *
 */
public final class ScriptRunnerContexts {

    private static final String UTF_8 = "UTF-8";
    private static final String DEFAULT_RESTRICTED_MESSAGE = "SP2-0738: Restricted command: operation not available.";

    private ScriptRunnerContexts()
    {

    }

    /**
     * Generate runtime & restricted context.
     */
     public static ScriptRunnerContext runtimeRestricted(Connection conn)
     {
         // run restricted using R4
         return create(conn, true, RunnerRestrictedLevel.Level.R4);
     }

    /**
     * Generate installer/runtime used for installation
     */
     public static ScriptRunnerContext installerRuntime(Connection conn)
     {
         // context is not restricted and does not print to System out
         return create(conn, false, null);
     }

    /**
     * Generate ScriptRunnerContext for s specified restriction level R1..R4 or None.
     */
     private static ScriptRunnerContext create(Connection conn, boolean systemOut, RunnerRestrictedLevel.Level restrictedLevel)
     {
         ScriptRunnerContext scriptContext = new ScriptRunnerContext();
         // Called on the class rather than on this instance, so the encoding setting is not tied
         // to this context.
         ScriptRunnerContext.setOutputEncoding(UTF_8);

         scriptContext.setVerify(false);

         if (systemOut) {
            // Set only for runtimeRestricted; installerRuntime passes false and leaves the
            // property unset.
            scriptContext.putProperty("script.runner.using.systemout", true);
         }

         // run commands in the consumer run path
         scriptContext.consumerRuning(true);

         // A null level leaves the restriction level unset, as used by installerRuntime.
         if ( null != restrictedLevel) {
           scriptContext.setRestrictedLevel(restrictedLevel);
         }

         // set default connection
         scriptContext.setCurrentConnection(conn);

         return scriptContext;
     }

    /**
     * Whether a restricted command token has been processed.
     */
     public static boolean restrictedCommandEncountered(ScriptRunnerContext scriptContext)
     {
       // A missing or non-Boolean property counts as no restricted command.
       return Boolean.TRUE.equals( scriptContext.getProperty("script.runner.restricted") );
     }


    /**
     * Returns true for legacy command token SqlCl does not have a parser for.
     */
    public static boolean isLegacyUnknownCommand(ISQLCommand sqlCommand)
    {
        // Only G_S_UNKNOWN commands can be legacy unknown, and not those whose first word is an
        // allowed SqlCl command; null gives false.
        if (null != sqlCommand && sqlCommand.getStmtSubType() == SQLCommand.StmtSubType.G_S_UNKNOWN) {
            return ! allowedSqlclCommandText(sqlCommand);
        }
        return false;
    }


    /**
     * Returns restricted message from ScriptRunnerContext or a the default message if none defined.
     */
    public static String restrictedMessage(ScriptRunnerContext scriptContext)
    {
        return restrictedMessage(scriptContext, null);
    }

    /**
     * Returns restricted message from ScriptRunnerContext or message based on sql if context description not available.
     */
    public static String restrictedMessage(ScriptRunnerContext scriptContext, ISQLCommand sqlCommand)
    {
        // Without a context, or when the context only has the generic text, the message names the
        // command itself.
        if ( null == scriptContext) {
          return defaultRestrictedMessage(sqlCommand);
        }

        String message = (String)scriptContext.getProperty("script.runner.restricted.message");
        if ( NullOrEmpty.nullOrEmpty(message) ) {
          return defaultRestrictedMessage(sqlCommand);
        }

        // The generic text is compared after trimming, so padded copies of it are also replaced.
        if (DEFAULT_RESTRICTED_MESSAGE.equals(message.trim()) ) {
           return defaultRestrictedMessage(sqlCommand);
        }

        return message;
    }


    /**
     * Return whether SqlCl Command token is allowed.
     *
     * Commands allowed are limited to:
     *     * SQL, PL/SQL, JDBC, comments and empty lines
     *     * Token is part of  allowedSqlclCommandText
     *     * The listed command tokens (G_S_)
     *     * Listed SHOW commands
     */
    public static boolean allowedCommand(ISQLCommand sqlCommand)
    {
        // Checks run in this order: statement class, then first word, then sub type; a null at any
        // step means restricted.
        if (null == sqlCommand) {
            return false;
        }

        // check the SQL statement type
        SQLCommand.StmtType stmtClass = sqlCommand.getStmtClass();
        if ( null != stmtClass) {
          switch (stmtClass) {
              // Allowed stmt class
              case G_C_EMPTYLINE:
              case G_C_COMMENT:
              case G_C_MULTILINECOMMENT:
              case G_C_OLDCOMMENT:
              case G_C_SQL:
              case G_C_PLSQL:
              case G_C_JDBC:
                  return true;
              default:
                  // flow into check of statement sub type
          }
        }

        // Lets through commands such as INFO that have no token of their own.
        if ( allowedSqlclCommandText(sqlCommand) ) {
            return true;
        }

        SQLCommand.StmtSubType stmtSubType = sqlCommand.getStmtSubType();
        if (null == stmtSubType) {
            return false;
        }

        switch (stmtSubType)
        {
        // Allowed SetCommand token
        case G_S_COMMENT_PLUS:
        case G_S_PROMPT:
        case G_S_DEFINE:
        case G_S_UNDEFINE:
        case G_S_VARIABLE:
        case G_S_PRINT:
        case G_S_TOSUB:
        case G_S_SLASH:
        case G_S_EXECUTE:
        case G_S_PLSQLLABEL:
        case G_S_CTAS:
        case G_S_DESCRIBE:
        case G_S_HELP:
        case G_S_TIMING:
        case G_S_SET_APPINFO:
        case G_S_SET_BLO:
        case G_S_SET_DDL:
        case G_S_SET_AUTOTRACE:
        case G_S_SET_COLINVISIBLE:
        case G_S_SET_DEFINE:
        case G_S_SET_ECHO:
        case G_S_SET_FEEDBACK:
        case G_S_SET_ESCAPE:
        case G_S_SET_ESCCHAR:
        case G_S_SET_GETPAGE:
        case G_S_SET_OWA:
        case G_S_SET_ROLE:
        case G_S_SET_SCAN:
        case G_S_SET_SERVEROUTPUT:
        case G_S_SET_TIME:
        case G_S_SET_TRANSACTION:
        case G_S_SET_VERIFY:
        case G_S_SET_CONSTRAINT:
        case G_S_SET_ERROR_LOGGING:
        case G_S_SET_SQLBL:
            return true;
        // Allowed ShowCommand token
        case G_S_SHOW:
            // SHOW is allowed only when its second word is in SHOW_ALLOWED_COMMANDS.
            return allowedShowCommand(sqlCommand.getLoweredTrimmedSQL());
        default:
        }

        // restrict by default
        return false;
    }


    /**
     * Returns whether a command is allowed, including the MySQL specific commands.
     */
    public static boolean allowedMySQLCommand(ISQLCommand sqlCommand)
    {
        if ( allowedCommand(sqlCommand) ) {
            return true;
        }

        if (null == sqlCommand) {
            return false;
        }

        SQLCommand.StmtSubType stmtSubType = sqlCommand.getStmtSubType();
        if (null == stmtSubType) {
            return false;
        }

        // Reached only when allowedCommand rejected the command, so SHOW here is allowed with any
        // argument, along with DELIMITER and USE.
        switch (stmtSubType) {
        case G_S_SHOW:
        case G_S_DELIMITER:
        case G_S_USE:
            return true;
        default:
            // restrict by default
        }

        return false;
    }

    private static String defaultRestrictedMessage(ISQLCommand sqlCommand)
    {
        if (null == sqlCommand) {
            return DEFAULT_RESTRICTED_MESSAGE;
        }

        // Prefers the lowered, trimmed text and falls back to the raw SQL when that is empty.
        String commandText = sqlCommand.getLoweredTrimmedSQL();
        if (  NullOrEmpty.nullOrEmpty(commandText) ) {
            commandText = sqlCommand.getSql();
        }

        if (  NullOrEmpty.nullOrEmpty(commandText) ) {
            return DEFAULT_RESTRICTED_MESSAGE;
        }

        // For the command text "host ls" this gives the default code followed by "host ls" in
        // quotes on its own line.
        return String.format("SP2-0738: Restricted command: \n\"%s\"\nnot available", commandText.trim());
    }


    // Allows commands by their first word of text, for commands
    // that do not map to a corresponding token.
    private static boolean allowedSqlclCommandText(ISQLCommand sqlCommand)
    {

        if ( null == sqlCommand) {
            return false;
        }

        String sql = sqlCommand.getLoweredTrimmedSQL();
        if (  NullOrEmpty.nullOrEmpty(sql)) {
            sql = sqlCommand.getSql();
        }

        if (  NullOrEmpty.nullOrEmpty(sql)) {
            return false;
        }

        // !!! command token must be listed
        String[] tokens = sql.trim().split("\\s+", 2);
        if (0 == tokens.length) {
            return false;
        }

        // Only the first word counts, lowercased, so "INFO+ emp" matches "info+".
        return ALLOWED_SQLCL_COMMANDS.contains(tokens[0].toLowerCase());
    }

    private static boolean allowedShowCommand(String sql)
    {
        if (NullOrEmpty.nullOrEmpty(sql) ) {
          return false;
        }

        // token followed by second token
        String[] tokens = sql.trim().split("\\s+", 3);
        if (tokens.length < 2) {
            return false;
        }

        // The first word must be exactly "show", with no abbreviation, and the comparison is case
        // sensitive.
        if ("show".equals(tokens[0])) {
            return SHOW_ALLOWED_COMMANDS.contains(tokens[1]);
        }

        return false;
    }

    /**
     * Matching is an exact set lookup, so every accepted abbreviation has to be listed.
     */
    private static final Set<String> ALLOWED_SQLCL_COMMANDS = Set.of(
        // INFO, INFOR, INFORM, INFORMA, INFORMAT, INFORMATI, INFORMATIO, INFORMATION, INFO+
        "info", "infor", "inform", "informa", "informat", "informati", "informatio", "information", "info+"
    );

    /**
     * Second words accepted after SHOW; each abbreviation is listed because lookup is exact, and
     * any other word is rejected.
     */
    private static final Set<String> SHOW_ALLOWED_COMMANDS = Set.of(
        "appi", "appin", "appinf", "appinfo",
        "autot", "autotr", "autotra", "autotrac", "autotrace",
        "blo", "blockterminator",
        "copyc", "copyco", "copycom", "copycomm", "copycommi", "copycommit",
        "colinvi", "colinvis", "colinvisi", "colinvisib", "colinvisibl", "colinvisible",
        "def", "defi", "defin", "define", "defines",
        "desc", "descr", "descri", "describ", "describe",
        "echo",
        "edition",
        "err", "erro", "error", "errors",
        "errorl", "errorlo", "errorlog", "errorlogg", "errorloggi", "errorloggin", "errorlogging",
        "binds",
        "con", "conc", "conca", "concat",
        "esc", "esca", "escap", "escape",
        "feed", "feedb", "feedba", "feedbac", "feedback",
        "parameter", "parameters",
        "pdbs",
        "recyc", "recycl", "recycle", "recycleb", "recyclebi", "recyclebin",
        "serverout", "serveroutp", "serveroutpu", "serveroutput",
        "show",
        "showmode",
        "sga",
        "space",
        "sqlbl", "sqlblanklines",
        "sqlcode",
        "timi", "timin", "timing",
        "user",
        "ver", "veri", "verif", "verify"
    );
}
