/*
 * Holds an amount and a TimeUnit exactly as parsed or given, converting only when asked. Equality
 * and hashing go through nanoseconds, so the same span in different units compares equal.
 */
package oracle.dbtools.plugin.api.conf;

import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A length of time in a unit, as settings give it: a number followed by ms, s, m, h or d, or a
 * plain number of seconds.
 */
public final class TimeDuration {
    /**
     * Digits only, so "1.5h" and "-5s" are rejected; spaces may surround and separate the parts,
     * as in " 30 m ".
     */
    private static final Pattern FORMAT = Pattern.compile("\\s*(\\d+)\\s*(ms|s|m|h|d)?\\s*");

    private final long duration;
    private final TimeUnit unit;

    public TimeDuration(long duration, TimeUnit unit) {
        this.duration = duration;
        this.unit = Objects.requireNonNull(unit);
    }

    /**
     * A duration of zero, which turns off the check that it bounds.
     */
    public static TimeDuration disabled() {
        return new TimeDuration(0, TimeUnit.SECONDS);
    }

    public static TimeDuration parse(String text) {
        // Lower-cased first, so "10MS" parses as 10 milliseconds; a number too large for a long
        // throws NumberFormatException.
        Matcher m = FORMAT.matcher(text.toLowerCase(Locale.ROOT));
        if (!m.matches()) {
            throw new IllegalArgumentException("Not a time duration: " + text);
        }
        long value = Long.parseLong(m.group(1));
        String unit = m.group(2) == null ? "s" : m.group(2);
        switch (unit) {
        case "ms":
            return new TimeDuration(value, TimeUnit.MILLISECONDS);
        case "m":
            return new TimeDuration(value, TimeUnit.MINUTES);
        case "h":
            return new TimeDuration(value, TimeUnit.HOURS);
        case "d":
            return new TimeDuration(value, TimeUnit.DAYS);
        // Only "s" reaches the default case, since the pattern admits no other unit.
        default:
            return new TimeDuration(value, TimeUnit.SECONDS);
        }
    }

    public long convertTo(TimeUnit target) {
        // Conversion truncates: 90 seconds converted to minutes gives 1.
        return target.convert(duration, unit);
    }

    @Override
    public boolean equals(Object obj) {
        // 60 seconds equals 1 minute here, and their hash codes match.
        return obj instanceof TimeDuration
                && ((TimeDuration) obj).convertTo(TimeUnit.NANOSECONDS) == convertTo(TimeUnit.NANOSECONDS);
    }

    @Override
    public int hashCode() {
        return Long.hashCode(convertTo(TimeUnit.NANOSECONDS));
    }

    @Override
    public String toString() {
        return duration + " " + unit.name().toLowerCase(Locale.ROOT);
    }
}
