// Stand-in for the SQL Developer script runner's type (not available here): called members only.
package oracle.dbtools.raptor.newscriptrunner;

import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import oracle.dbtools.raptor.newscriptrunner.SQLCommand.StmtSubType;
import oracle.dbtools.raptor.newscriptrunner.SQLCommand.StmtType;

/**
 * Stand-in: splits a script into commands. SQL ends with ';' at the end of a line or a line of
 * '/'; a PL/SQL block (declare, begin, create ... procedure|function|package|trigger|type) ends with
 * a line of '/'; comments and SQL*Plus commands take their lines.
 */
public final class ScriptParser {
    private static final Pattern SQL = Pattern.compile(
            "(select|insert|update|delete|merge|create|alter|drop|grant|revoke|commit|rollback|truncate|with|comment"
            + "|savepoint|lock|rename|purge|analyze|call)\\b.*", Pattern.DOTALL);
    private static final Pattern PLSQL = Pattern.compile(
            "(declare|begin|create\\s+(or\\s+replace\\s+)?(editionable\\s+|noneditionable\\s+)?"
            + "(procedure|function|package|trigger|type))\\b.*", Pattern.DOTALL);
    /**
     * Only these words and word pairs get a subtype here, so other SQL*Plus commands, such as set
     * autotrace or set appinfo, come back as G_S_UNKNOWN, unlike the script runner, which gives
     * them their own subtypes.
     */
    private static final Map<String, StmtSubType> SQLPLUS = Map.ofEntries(
            Map.entry("rem", StmtSubType.G_S_COMMENT_PLUS), Map.entry("remark", StmtSubType.G_S_COMMENT_PLUS),
            Map.entry("prompt", StmtSubType.G_S_PROMPT), Map.entry("pro", StmtSubType.G_S_PROMPT),
            Map.entry("define", StmtSubType.G_S_DEFINE), Map.entry("undefine", StmtSubType.G_S_UNDEFINE),
            Map.entry("variable", StmtSubType.G_S_VARIABLE), Map.entry("var", StmtSubType.G_S_VARIABLE),
            Map.entry("print", StmtSubType.G_S_PRINT), Map.entry("exec", StmtSubType.G_S_EXECUTE),
            Map.entry("execute", StmtSubType.G_S_EXECUTE), Map.entry("desc", StmtSubType.G_S_DESCRIBE),
            Map.entry("describe", StmtSubType.G_S_DESCRIBE), Map.entry("help", StmtSubType.G_S_HELP),
            Map.entry("timing", StmtSubType.G_S_TIMING), Map.entry("show", StmtSubType.G_S_SHOW),
            Map.entry("set echo", StmtSubType.G_S_SET_ECHO), Map.entry("set feedback", StmtSubType.G_S_SET_FEEDBACK),
            Map.entry("set define", StmtSubType.G_S_SET_DEFINE), Map.entry("set verify", StmtSubType.G_S_SET_VERIFY),
            Map.entry("set serveroutput", StmtSubType.G_S_SET_SERVEROUTPUT), Map.entry("set scan", StmtSubType.G_S_SET_SCAN),
            Map.entry("set timing", StmtSubType.G_S_TIMING), Map.entry("set time", StmtSubType.G_S_SET_TIME),
            Map.entry("set escape", StmtSubType.G_S_SET_ESCAPE), Map.entry("set sqlblanklines", StmtSubType.G_S_SET_SQLBL));

    private final String[] lines;
    private int line;

    public ScriptParser(String script) {
        this.lines = script.split("\r?\n", -1);
    }

    /**
     * The next command, or null at the end of the script.
     */
    public ISQLCommand next() {
        if (line >= lines.length || line == lines.length - 1 && lines[line].isEmpty()) {
            return null;
        }
        String first = lines[line++];
        String lowered = first.trim().toLowerCase(Locale.ROOT);
        if (lowered.isEmpty()) {
            return new SQLCommand(StmtType.G_C_EMPTYLINE, StmtSubType.G_S_UNKNOWN, first);
        }
        if (lowered.startsWith("--")) {
            return new SQLCommand(StmtType.G_C_COMMENT, StmtSubType.G_S_UNKNOWN, first);
        }
        if (lowered.startsWith("/*")) {
            StringBuilder text = new StringBuilder(first);
            while (!text.toString().contains("*/") && line < lines.length) {
                text.append('\n').append(lines[line++]);
            }
            return new SQLCommand(StmtType.G_C_MULTILINECOMMENT, StmtSubType.G_S_UNKNOWN, text.toString());
        }
        if (lowered.equals("/")) {
            return new SQLCommand(StmtType.G_C_SQLPLUS, StmtSubType.G_S_SLASH, first);
        }
        boolean plsql = PLSQL.matcher(lowered).matches();
        if (plsql || SQL.matcher(lowered).matches()) {
            StringBuilder text = new StringBuilder(first);
            String current = first;
            while (!(plsql ? current.trim().equals("/") : current.trim().endsWith(";") || current.trim().equals("/"))
                    && line < lines.length) {
                current = lines[line++];
                text.append('\n').append(current);
            }
            String sql = text.toString().trim();
            sql = sql.endsWith("/") ? sql.substring(0, sql.length() - 1).trim() : sql;
            if (!plsql && sql.endsWith(";")) {
                sql = sql.substring(0, sql.length() - 1);
            }
            return new SQLCommand(plsql ? StmtType.G_C_PLSQL : StmtType.G_C_SQL, StmtSubType.G_S_UNKNOWN, sql);
        }
        String[] words = lowered.split("\\s+");
        StmtSubType subType = words.length > 1 ? SQLPLUS.get(words[0] + " " + words[1]) : null;
        subType = subType != null ? subType : SQLPLUS.getOrDefault(words[0], StmtSubType.G_S_UNKNOWN);
        return new SQLCommand(StmtType.G_C_SQLPLUS, subType, first);
    }
}
