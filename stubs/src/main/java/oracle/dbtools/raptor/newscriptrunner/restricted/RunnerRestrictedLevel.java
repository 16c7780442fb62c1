// Stand-in for the SQL Developer script runner's type (not available here): called members only.
package oracle.dbtools.raptor.newscriptrunner.restricted;

/**
 * Stand-in: the restriction levels of the script runner.
 */
public final class RunnerRestrictedLevel {
    private RunnerRestrictedLevel() {
    }

    public enum Level {
        R1, R2, R3, R4
    }
}
