package oracle.spatial.georaster.rest;

import oracle.spatial.georaster.JGeoRaster;

/**
 * Stand-in for the spatial library's type of the same name, which this project cannot have: the
 * database stand-in has no spatial types, and loading one is refused. Only the members that the
 * code calls.
 */
public final class SdoGeorJSON {
    public static String toGeorJson(JGeoRaster raster) {
        throw new UnsupportedOperationException();
    }

    private SdoGeorJSON() {
    }
}
