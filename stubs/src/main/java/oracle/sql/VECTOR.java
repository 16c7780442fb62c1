package oracle.sql;

import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;

import oracle.jdbc.OracleType;

/**
 * Stand-in for the database maker's driver type of the same name. The database stand-in has no
 * VECTOR columns: making one is refused. Only the members that the code calls.
 */
public abstract class VECTOR {

    /**
     * Always throws SQLFeatureNotSupportedException here, while the driver's ofBinaryValues
     * returns a BINARY vector of the given values.
     */
    public static VECTOR ofBinaryValues(boolean[] values) throws SQLException {
        throw new SQLFeatureNotSupportedException("VECTOR");
    }

    public abstract boolean isSparse();

    public abstract OracleType getType();

    public abstract byte[] toByteArray() throws SQLException;

    public abstract float[] toFloatArray() throws SQLException;

    public abstract double[] toDoubleArray() throws SQLException;

    public abstract String stringValue() throws SQLException;

    public abstract SparseBooleanArray toSparseBooleanArray() throws SQLException;

    public abstract SparseByteArray toSparseByteArray() throws SQLException;

    public abstract SparseFloatArray toSparseFloatArray() throws SQLException;

    public abstract SparseDoubleArray toSparseDoubleArray() throws SQLException;

    public interface SparseArray {
        int length();

        int[] indices();
    }

    public interface SparseBooleanArray extends SparseArray {
    }

    public interface SparseByteArray extends SparseArray {
        byte[] values();
    }

    public interface SparseFloatArray extends SparseArray {
        float[] values();
    }

    public interface SparseDoubleArray extends SparseArray {
        double[] values();
    }
}
