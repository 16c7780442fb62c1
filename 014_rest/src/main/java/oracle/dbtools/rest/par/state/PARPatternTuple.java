/*
 * Exposes only getters; the handler id is recorded through the entity's bindHandlerId.
 */
package oracle.dbtools.rest.par.state;

import java.math.BigDecimal;

/**
 * One pattern that a pre-authenticated request opens: the handler's alias and, once known, its id.
 */
public interface PARPatternTuple {
    String getAlias();

    BigDecimal getHandlerId();
}
