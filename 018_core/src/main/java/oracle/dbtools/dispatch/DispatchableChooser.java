/*
 * Scores every candidate against the request in iteration order and keeps the best match.
 */
package oracle.dbtools.dispatch;

import oracle.dbtools.plugin.api.logging.Log;

/**
 * Chooses, among candidates, the one that fits a request best; the first one wins a tie.
 */
public class DispatchableChooser<T> {
    private final Log log;
    private final Iterable<? extends Dispatchable<T>> candidates;

    public DispatchableChooser(Log log, Iterable<? extends Dispatchable<T>> candidates) {
        this.log = log;
        this.candidates = candidates;
    }

    public ChosenDispatcher<T> choose(T request) {
        Dispatchable<T> chosen = null;
        DispatchScore best = DispatchScore.CANNOT_DISPATCH;
        for (Dispatchable<T> candidate : candidates) {
            DispatchScore score = candidate.canDispatch(request);
            // Only a strictly higher match replaces the current best, so with weights 2, 5 and 5
            // the second candidate wins; with no match, null and CANNOT_DISPATCH are returned.
            if (score.isMatch() && score.compareTo(best) > 0) {
                chosen = candidate;
                best = score;
            }
        }
        // Checked first so the message is built only when finest logging is on.
        if (log.isLoggable(Log.FINEST)) {
            log.finest("Chose " + chosen + " with " + best);
        }
        return new ChosenDispatcher<>(best, chosen);
    }
}
