package oracle.spatial.dep3prt.sdojson;

import oracle.spatial.geometry.JGeometry;

/**
 * Stand-in for the spatial library's type of the same name, which this project cannot have: the
 * database stand-in has no spatial types, and loading one is refused. Only the members that the
 * code calls.
 */
public final class SdoGeomJSON {
    public static String toSdoGeomJson(JGeometry geometry, Rsid rsid) {
        throw new UnsupportedOperationException();
    }

    private SdoGeomJSON() {
    }
}
