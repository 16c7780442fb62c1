// Stand-in for the SQL Developer script runner's type (not available here): called members only.
package oracle.dbtools.raptor.newscriptrunner;

import java.sql.Connection;

/**
 * Stand-in: the runner's command registry; it keeps no caches.
 */
public final class CommandRegistry {
    private CommandRegistry() {
    }

    public static void clearCaches(Connection conn, ScriptRunnerContext context) {
    }
}
