// Stand-in for the SQL Developer script runner's type (not available here): called members only.
package oracle.dbtools.raptor.newscriptrunner;

/**
 * Stand-in: one command of a script.
 */
public interface ISQLCommand {
    SQLCommand.StmtType getStmtClass();

    SQLCommand.StmtSubType getStmtSubType();

    /** The command's text, trimmed and in lower case. */
    String getLoweredTrimmedSQL();

    /** The command's text as written, without its terminator. */
    String getSql();
}
