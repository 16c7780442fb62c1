/*
 * A read-only view of a datum's name, Java binding class and optional DataType.
 */
package oracle.dbtools.common.stmt;

import oracle.dbtools.raptor.datatypes.DataType;

/**
 * A named datum: a column or a parameter, with the Java type it binds as and its data type.
 */
public interface DataIdentifier {
    String name();

    Class<?> type();

    /** The data type, or null when none was applied. */
    DataType datatype();
}
