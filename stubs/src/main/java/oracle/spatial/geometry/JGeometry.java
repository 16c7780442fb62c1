package oracle.spatial.geometry;

import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;

import oracle.sql.STRUCT;

/**
 * Stand-in for the spatial library's type of the same name, which this project cannot have: the
 * database stand-in has no spatial types, and loading one is refused. Only the members that the
 * code calls.
 */
public final class JGeometry {
    /**
     * Always throws; the library's load builds a geometry from the STRUCT.
     */
    public static JGeometry load(STRUCT struct) throws SQLException {
        throw new SQLFeatureNotSupportedException("SDO_GEOMETRY");
    }

    public int getSRID() {
        throw new UnsupportedOperationException();
    }

    public String toGeoJson() {
        throw new UnsupportedOperationException();
    }

    private JGeometry() {
    }
}
