/*
 * A DispatchScore weighted by a pattern's specificity that also records whether the matched
 * template declared overlaps, so code holding the score can ask.
 */
package oracle.dbtools.http.dispatch;

import oracle.dbtools.dispatch.DispatchScore;

/**
 * The score of a path template match, which knows whether the template overlaps others.
 */
public class PatternDispatchScore extends DispatchScore {
    private final boolean overlaps;

    PatternDispatchScore(int weight, boolean overlaps) {
        super(weight);
        this.overlaps = overlaps;
    }

    public boolean hasOverlaps() {
        return overlaps;
    }
}
