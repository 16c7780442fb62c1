package oracle.dbtools.rest.par.state;

import java.math.BigDecimal;

/**
 * Reads the state that the database keeps for a pre-authenticated request.
 */
public interface PARStateDecoder {
    /**
     * The request's entity from its state text and the seconds it has left.
     */
    PAREntity decode(String state, BigDecimal secondsLeft) throws Exception;
}
