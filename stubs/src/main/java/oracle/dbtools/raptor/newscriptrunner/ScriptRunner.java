// Stand-in for the SQL Developer script runner's type (not available here): called members only.
package oracle.dbtools.raptor.newscriptrunner;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Stand-in: runs a script's commands over JDBC. SQL and PL/SQL go to the database as written;
 * PROMPT prints its text; other SQL*Plus commands do nothing. Query rows are printed tab-separated
 * under their column names. A failing command prints its error and sets "sqldev.error".
 */
public final class ScriptRunner {
    private final Connection conn;
    private final ScriptRunnerContext context;
    private OutputStream out;

    public ScriptRunner(Connection conn, OutputStream out, ScriptRunnerContext context) {
        this.conn = conn;
        this.out = out;
        this.context = context;
    }

    public void setOut(OutputStream out) {
        this.out = out;
    }

    public void run(ISQLCommand command) {
        String sql = command.getSql();
        try {
            switch (command.getStmtClass()) {
                // The text goes to the database unchanged, with no &-substitution variables
                // replaced, unlike the script runner, which replaces them while SET DEFINE is on.
                case G_C_SQL, G_C_PLSQL -> execute(sql);
                case G_C_SQLPLUS -> {
                    if (command.getStmtSubType() == SQLCommand.StmtSubType.G_S_PROMPT) {
                        print(sql.trim().replaceFirst("(?i)^pro(mpt)?\\s?", "") + "\n");
                    } else if (command.getStmtSubType() == SQLCommand.StmtSubType.G_S_EXECUTE) {
                        execute("begin " + sql.trim().replaceFirst("(?i)^exec(ute)?\\s+", "").replaceFirst(";$", "") + "; end;");
                    }
                }
                default -> {
                }
            }
        } catch (SQLException e) {
            context.putProperty("sqldev.error", Boolean.TRUE);
            print("Error report -\n" + e.getMessage() + "\n");
        }
    }

    private void execute(String sql) throws SQLException {
        try (Statement stmt = conn.createStatement()) {
            if (stmt.execute(sql)) {
                try (ResultSet rs = stmt.getResultSet()) {
                    int columns = rs.getMetaData().getColumnCount();
                    StringBuilder text = new StringBuilder();
                    for (int i = 1; i <= columns; i++) {
                        text.append(i > 1 ? "\t" : "").append(rs.getMetaData().getColumnLabel(i));
                    }
                    text.append('\n');
                    while (rs.next()) {
                        for (int i = 1; i <= columns; i++) {
                            text.append(i > 1 ? "\t" : "").append(rs.getString(i));
                        }
                        text.append('\n');
                    }
                    print(text.toString());
                }
            } else if (stmt.getUpdateCount() > 0) {
                print(stmt.getUpdateCount() + " rows\n");
            }
        }
    }

    private void print(String text) {
        try {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
