// Stand-in for the SQL Developer script runner's type (not available here): called members only.
package oracle.dbtools.raptor.newscriptrunner;

import java.util.Locale;

/**
 * Stand-in: a command of a script with its class (SQL, PL/SQL, comment, SQL*Plus command) and,
 * for SQL*Plus commands, its kind.
 */
public final class SQLCommand implements ISQLCommand {
    public enum StmtType {
        G_C_EMPTYLINE, G_C_COMMENT, G_C_MULTILINECOMMENT, G_C_OLDCOMMENT, G_C_SQL, G_C_PLSQL, G_C_JDBC, G_C_SQLPLUS
    }

    public enum StmtSubType {
        G_S_UNKNOWN, G_S_COMMENT_PLUS, G_S_PROMPT, G_S_DEFINE, G_S_UNDEFINE, G_S_VARIABLE, G_S_PRINT, G_S_TOSUB,
        G_S_SLASH, G_S_EXECUTE, G_S_PLSQLLABEL, G_S_CTAS, G_S_DESCRIBE, G_S_HELP, G_S_TIMING, G_S_SET_APPINFO,
        G_S_SET_BLO, G_S_SET_DDL, G_S_SET_AUTOTRACE, G_S_SET_COLINVISIBLE, G_S_SET_DEFINE, G_S_SET_ECHO,
        G_S_SET_FEEDBACK, G_S_SET_ESCAPE, G_S_SET_ESCCHAR, G_S_SET_GETPAGE, G_S_SET_OWA, G_S_SET_ROLE, G_S_SET_SCAN,
        G_S_SET_SERVEROUTPUT, G_S_SET_TIME, G_S_SET_TRANSACTION, G_S_SET_VERIFY, G_S_SET_CONSTRAINT,
        G_S_SET_ERROR_LOGGING, G_S_SET_SQLBL, G_S_SHOW, G_S_DELIMITER, G_S_USE
    }

    private final StmtType type;
    private final StmtSubType subType;
    private final String sql;

    SQLCommand(StmtType type, StmtSubType subType, String sql) {
        this.type = type;
        this.subType = subType;
        this.sql = sql;
    }

    @Override
    public StmtType getStmtClass() {
        return type;
    }

    @Override
    public StmtSubType getStmtSubType() {
        return subType;
    }

    @Override
    public String getLoweredTrimmedSQL() {
        return sql.trim().toLowerCase(Locale.ROOT);
    }

    @Override
    public String getSql() {
        return sql;
    }
}
