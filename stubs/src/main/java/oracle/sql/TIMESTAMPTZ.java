package oracle.sql;

import java.time.OffsetDateTime;

/**
 * Stand-in for the database maker's SQL type of the same name: a TIMESTAMP WITH TIME ZONE value.
 * Only the members that the code calls.
 */
public class TIMESTAMPTZ {
    private final OffsetDateTime value;

    public TIMESTAMPTZ(OffsetDateTime value) {
        this.value = value;
    }

    public OffsetDateTime offsetDateTimeValue() {
        return value;
    }
}
