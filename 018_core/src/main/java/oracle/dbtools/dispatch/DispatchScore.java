/*
 * Wraps an int weight that orders candidates; comparison, equality and hash code all use the
 * weight alone.
 */
package oracle.dbtools.dispatch;

/**
 * How well a {@link Dispatchable} fits a request: a higher weight fits better, and a negative
 * one not at all.
 */
public class DispatchScore implements Comparable<DispatchScore> {
    /**
     * Weight -1, below every matching score.
     */
    public static final DispatchScore CANNOT_DISPATCH = new DispatchScore(-1);

    private final int weight;

    public DispatchScore(int weight) {
        this.weight = weight;
    }

    /**
     * Zero counts as a match, so a candidate scoring 0 still beats CANNOT_DISPATCH at -1.
     */
    public boolean isMatch() {
        return weight >= 0;
    }

    @Override
    public int compareTo(DispatchScore other) {
        return Integer.compare(weight, other.weight);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof DispatchScore && ((DispatchScore) obj).weight == weight;
    }

    @Override
    public int hashCode() {
        return weight;
    }

    @Override
    public String toString() {
        return "DispatchScore " + weight;
    }
}
