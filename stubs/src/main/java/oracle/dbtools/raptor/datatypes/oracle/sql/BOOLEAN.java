package oracle.dbtools.raptor.datatypes.oracle.sql;

import oracle.dbtools.raptor.datatypes.DataType;

/**
 * Stand-in for the SQL-developer library's type of the same name. Only the members that the code
 * calls.
 */
public class BOOLEAN extends DataType {
    public BOOLEAN(String dataTypeString) {
        super(dataTypeString, dataTypeString);
    }
}
