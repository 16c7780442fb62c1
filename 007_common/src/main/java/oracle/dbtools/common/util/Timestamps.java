/*
 * Writes java.sql.Timestamp values as ISO-8601 text in UTC, and reads such text back. A Timestamp
 * here carries its date and time fields in UTC: toTimestamp stores the UTC wall-clock time, and
 * toString reads the fields back as UTC, so the two agree.
 */
package oracle.dbtools.common.util;

import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.regex.Pattern;

/**
 * Timestamps as ISO-8601 text, in UTC: {@code 2024-05-01T10:15:30Z}, with fractions of a second
 * when there are any.
 */
public final class Timestamps {
    /**
     * The date is required; the time, the seconds, a fraction of 1 to 9 digits and an offset of Z,
     * ±hh:mm or ±hhmm are each optional, and the time may follow T, t or a space.
     */
    private static final Pattern ISO = Pattern.compile(
            "\\d{4}-\\d{2}-\\d{2}([Tt ]\\d{2}:\\d{2}(:\\d{2}(\\.\\d{1,9})?)?([Zz]|[+-]\\d{2}:?\\d{2})?)?");

    public static String toString(Timestamp value) {
        // ISO_INSTANT prints fractions in groups of three digits, so 10:15:30.5 comes out as
        // 10:15:30.500Z.
        return DateTimeFormatter.ISO_INSTANT.format(value.toLocalDateTime().toInstant(ZoneOffset.UTC));
    }

    /** Whether the text has the form of an ISO-8601 date or date and time. */
    public static boolean isTimestamp(String text) {
        return text != null && ISO.matcher(text.strip()).matches();
    }

    /**
     * The timestamp of ISO-8601 text; a time without an offset is taken as UTC, a date alone as
     * its midnight.
     *
     * @throws IllegalArgumentException when the text is not such a timestamp
     */
    public static Timestamp toTimestamp(String text) {
        // Replacing the space lets 2024-05-01 10:15 parse the same way as 2024-05-01T10:15.
        String value = text.strip().replace(' ', 'T');
        try {
            // Only a bare date such as 2024-05-01 is ten characters long.
            if (value.length() == 10) {
                return Timestamp.valueOf(LocalDate.parse(value).atStartOfDay());
            }
            Instant instant;
            try {
                // For example, 2024-05-01T10:15:30+02:00 becomes the instant 08:15:30Z, which is
                // stored with the fields 08:15:30.
                instant = OffsetDateTime.parse(value, DateTimeFormatter.ISO_OFFSET_DATE_TIME).toInstant();
            } catch (DateTimeParseException e) {
                // Text without an offset, such as 2024-05-01T10:15, fails the first parse and is
                // read here as UTC.
                instant = LocalDateTime.parse(value).toInstant(ZoneOffset.UTC);
            }
            return Timestamp.valueOf(LocalDateTime.ofInstant(instant, ZoneOffset.UTC));
        } catch (DateTimeParseException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    private Timestamps() {
    }
}
