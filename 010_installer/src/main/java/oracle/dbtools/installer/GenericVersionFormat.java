package oracle.dbtools.installer;

import java.math.BigInteger;
import java.util.regex.Pattern;

/**
 * Defines the only version grammar accepted by generic feature state.
 *
 * <p> Versions are dot-separated non-negative integers of at most 30 characters. Components
 * are compared numerically.
 */
public final class GenericVersionFormat {

    /**
     * Each component is one or more digits, and leading zeros are allowed. "1..2", "1." and "v1"
     * are rejected.
     */
    private static final Pattern VERSION = Pattern.compile("[0-9]+(?:\\.[0-9]+)*");

    private GenericVersionFormat() {
    }

    /**
     * Validates the representation of a version.
     *
     * @param version version to validate
     * @return the validated version
     * @throws IllegalArgumentException when the value is absent, too long, or malformed
     */
    public static String validate(String version) {
        // The 30-character limit also bounds how large a component can be.
        if (version == null || version.length() > 30 || !VERSION.matcher(version).matches()) {
            throw new IllegalArgumentException(InstallerMessages.format("ERR_GENERIC_INVALID_FEATURE_VERSION", version));
        }
        return version;
    }

    /**
     * Compares validated versions numerically one component at a time; missing components count as zero.
     *
     * @param installed currently installed validated version
     * @param required required validated version
     * @return negative, zero, or positive for less than, equal to, or greater than
     */
    public static int compare(String installed, String required) {
        String[] actual = validate(installed).split("\\.");
        String[] expected = validate(required).split("\\.");
        // A missing component counts as zero, so "1.2" equals "1.2.0".
        for (int i = 0; i < Math.max(actual.length, expected.length); i++) {
            // BigInteger compares long components without overflow, and "007" equals "7".
            BigInteger left = i < actual.length ? new BigInteger(actual[i]) : BigInteger.ZERO;
            BigInteger right = i < expected.length ? new BigInteger(expected[i]) : BigInteger.ZERO;
            int comparison = left.compareTo(right);
            if (comparison != 0) {
                return comparison;
            }
        }
        return 0;
    }
}
