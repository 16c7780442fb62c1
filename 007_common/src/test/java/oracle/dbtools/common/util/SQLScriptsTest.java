/*
 * Runs scripts on an in-memory H2 database in Oracle mode. A create, an insert and a select run,
 * and the selected value appears in the returned text. A script with a host command fails with an
 * IOException that quotes the command.
 */
package oracle.dbtools.common.util;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;

import org.junit.jupiter.api.Test;

class SQLScriptsTest {

    @Test
    void runsAllowedStatementsAndRefusesARestrictedCommand() throws Exception {
        try (Connection conn = DriverManager.getConnection("jdbc:h2:mem:scripts;MODE=Oracle")) {
            String output = SQLScripts.execute(conn, "create table t (n number);\ninsert into t values (42);\n"
                    + "select n from t;\n");
            assertTrue(output.contains("42"), output);
            // The allowed select comes before the host line, so the script is refused even though
            // its earlier statements are acceptable.
            IOException refused = assertThrows(IOException.class,
                    () -> SQLScripts.execute(conn, "select 1 from dual;\nhost ls /\n"));
            assertTrue(refused.getMessage().contains("Restricted command: \n\"host ls /\""), refused.getMessage());
        }
    }
}
