/*
 * Pairs the outcome of DispatchableChooser.choose: the winning score, which is CANNOT_DISPATCH
 * when nothing matched, and the chosen candidate, which is null in that case.
 */
package oracle.dbtools.dispatch;

/**
 * The {@link Dispatchable} chosen for a request, with its score; the dispatcher is null when none
 * fits.
 */
public final class ChosenDispatcher<T> {
    private final DispatchScore score;
    private final Dispatchable<T> dispatcher;

    public ChosenDispatcher(DispatchScore score, Dispatchable<T> dispatcher) {
        this.score = score;
        this.dispatcher = dispatcher;
    }

    public DispatchScore score() {
        return score;
    }

    public Dispatchable<T> dispatcher() {
        return dispatcher;
    }
}
