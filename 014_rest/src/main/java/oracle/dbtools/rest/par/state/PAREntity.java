package oracle.dbtools.rest.par.state;

import java.math.BigDecimal;
import java.util.List;

/**
 * A pre-authenticated request: the resources it opens and how long it does so.
 */
public interface PAREntity {
    /** Whether it may still be used. */
    boolean isValid();

    /** The patterns it opens, in its state's order. */
    List<PARPatternTuple> getAllPatternTuples();

    /** Records the handler that the patterns named by alias resolve to. */
    void bindHandlerId(String alias, BigDecimal handlerId);
}
