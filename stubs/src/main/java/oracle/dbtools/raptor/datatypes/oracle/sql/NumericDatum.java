package oracle.dbtools.raptor.datatypes.oracle.sql;

import oracle.dbtools.raptor.datatypes.DataType;

/**
 * Stand-in for the SQL-developer library's type of the same name. Only the members that the code
 * calls.
 */
public class NumericDatum extends DataType {
    public NumericDatum(String dataTypeString) {
        super(dataTypeString, dataTypeString);
    }
}
