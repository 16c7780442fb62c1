package oracle.spatial.dep3prt.sdojson;

/**
 * Stand-in for the spatial library's type of the same name, which this project cannot have: the
 * database stand-in has no spatial types, and loading one is refused. Only the members that the
 * code calls.
 */
public final class Rsid {
    public Rsid(int srid) {
    }
}
