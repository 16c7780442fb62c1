/*
 * Carries the update counts and the generated values, keyed by column name, that
 * BindableCall.execute returns.
 */
package oracle.dbtools.common.stmt.jdbc;

import java.util.Map;

/**
 * What a call gave back: its update counts and its generated values by column name.
 */
public final class BindableCallResults {
    private final int[] rowsAffected;
    private final Map<String, Object> generated;

    BindableCallResults(int[] rowsAffected, Map<String, Object> generated) {
        this.rowsAffected = rowsAffected;
        this.generated = generated;
    }

    public int[] rowsAffected() {
        // The array is returned as it is held, not copied.
        return rowsAffected;
    }

    /** The generated value of that column, or null. */
    public Object get(String column) {
        // Names are looked up exactly as they were given to the statement builder, with no case
        // folding.
        return generated.get(column);
    }
}
