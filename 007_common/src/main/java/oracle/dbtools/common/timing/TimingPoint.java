/*
 * Holds a detail level and a display name; toString gives the name, which is how timings print it.
 */
package oracle.dbtools.common.timing;

/**
 * A named stage that a servlet times, with the detail level it belongs to.
 */
public final class TimingPoint {
    /** The level of the stages that are only of interest in detailed timings. */
    public static final int FINE_TIMING = 1;

    private final int level;
    private final String name;

    /**
     * The level is a plain int. FINE_TIMING is 1, and any other values are up to callers.
     */
    public TimingPoint(int level, String name) {
        this.level = level;
        this.name = name;
    }

    public int level() {
        return level;
    }

    @Override
    public String toString() {
        return name;
    }
}
