/*
 * Checks three rules of the generic installer state. Version strings compare as numbers, and a
 * malformed one is rejected. A schema state needs both a version and a status. The failure-state
 * policy read from configuration falls back to ORDS_COMPATIBLE and throws for the value
 * write_and_enforce_error_state.
 */
package oracle.dbtools.installer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import oracle.dbtools.conf.ConfigurationMap;

import org.junit.jupiter.api.Test;

class GenericStateRulesTest {

    @Test
    void versionsCompareByNumberAndMalformedOnesAreRefused() {
        // Missing trailing components count as zero, so 1.2 and 1.2.0 compare equal.
        assertEquals(0, GenericVersionFormat.compare("1.2", "1.2.0"));
        // Components compare as numbers, so 10 beats 9, though 1.10 sorts before 1.9 as text.
        assertTrue(GenericVersionFormat.compare("1.10", "1.9") > 0);
        // An empty component between two dots makes the whole string invalid.
        assertThrows(IllegalArgumentException.class, () -> GenericVersionFormat.validate("1..2"));
    }

    @Test
    void aStateHasVersionAndStatusTogether() {
        assertThrows(IllegalArgumentException.class, () -> new GenericSchemaState("1.0", null));
        assertEquals(GenericSchemaState.Status.AVAILABLE,
                new GenericSchemaState("1.0", GenericSchemaState.Status.AVAILABLE).status());
    }

    @Test
    void thePolicyDefaultsToCompatibleAndRefusesUnknownNames() {
        assertEquals(GenericFailureStatePolicy.ORDS_COMPATIBLE, GenericFailureStatePolicy.from(ConfigurationMap.empty()));
        assertThrows(IllegalArgumentException.class, () -> GenericFailureStatePolicy.from(
                ConfigurationMap.builder().add(GenericFailureStatePolicy.PARAMETER, "write_and_enforce_error_state").build()));
    }
}
