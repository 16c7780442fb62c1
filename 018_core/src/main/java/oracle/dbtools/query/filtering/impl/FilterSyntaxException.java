/*
 * Checked exception with a message only, so callers must declare or catch it.
 */
package oracle.dbtools.query.filtering.impl;

/**
 * A filter object that does not follow the filter grammar.
 */
public class FilterSyntaxException extends Exception {
    public FilterSyntaxException(String message) {
        super(message);
    }
}
