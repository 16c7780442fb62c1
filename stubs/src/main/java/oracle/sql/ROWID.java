package oracle.sql;

/**
 * Stand-in for the database maker's SQL type of the same name: a row's address. Only the members
 * that the code calls.
 */
public class ROWID {
    private final String value;

    public ROWID(String value) {
        this.value = value;
    }

    public String stringValue() {
        return value;
    }
}
