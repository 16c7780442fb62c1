package oracle.dbtools.raptor.datatypes.util;

/**
 * Stand-in for the SQL-developer library's type of the same name. Only the members that the code
 * calls.
 */
public final class StringValue {
    private final String text;

    public StringValue(String text) {
        this.text = text;
    }

    public boolean isNull() {
        return text == null;
    }

    @Override
    public String toString() {
        return text;
    }
}
