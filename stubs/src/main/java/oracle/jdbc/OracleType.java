package oracle.jdbc;

/**
 * Stand-in for the database maker's driver enum of SQL types. Only the constants that the code
 * names.
 */
public enum OracleType {
    VECTOR_INT8, VECTOR_FLOAT32, VECTOR_FLOAT64, VECTOR_BINARY
}
