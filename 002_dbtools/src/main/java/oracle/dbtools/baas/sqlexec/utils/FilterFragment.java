/*
 * Immutable pair of a where clause and an as-of clause, both kept as strings and read back through
 * package-private accessors.
 */
package oracle.dbtools.baas.sqlexec.utils;

final class FilterFragment {
    
    private final String whereClause;
    private final String asOfClause;

    FilterFragment(String whereClause, String asOfClause) {
        this.whereClause = whereClause;
        this.asOfClause = asOfClause;
    }

    String whereClause() {
        return whereClause;
    }

    String asOfClause() {
        return asOfClause;
    }
}
