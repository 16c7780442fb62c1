package oracle.jdbc;

/**
 * Stand-in for the database maker's JDBC driver type of the same name: the type codes that the
 * code uses.
 */
public final class OracleTypes {
    public static final int CURSOR = -10;

    private OracleTypes() {
    }
}
