package oracle.spatial.georaster;

import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;

import oracle.sql.STRUCT;

/**
 * Stand-in for the spatial library's type of the same name, which this project cannot have: the
 * database stand-in has no spatial types, and loading one is refused. Only the members that the
 * code calls.
 */
public final class JGeoRaster {
    /**
     * Always throws; the library builds a raster from the STRUCT.
     */
    public JGeoRaster(STRUCT struct) throws SQLException {
        throw new SQLFeatureNotSupportedException("SDO_GEORASTER");
    }
}
