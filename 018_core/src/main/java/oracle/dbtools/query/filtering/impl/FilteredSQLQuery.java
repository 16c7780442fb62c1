package oracle.dbtools.query.filtering.impl;

import java.util.Map;

/**
 * The SQL clauses that a filter object renders, with the values of their binds by name. A clause
 * the filter does not give is null.
 */
public record FilteredSQLQuery(String whereClause, String asOfClause, String orderByClause,
        Map<String, Object> values) {
}
