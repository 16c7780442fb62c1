package oracle.dbtools.raptor.datatypes;

/**
 * Stand-in for the SQL-developer library's type of the same name. Only the members that the code
 * calls.
 */
public class DataTypeMarshallingException extends RuntimeException {
    public DataTypeMarshallingException(String name, DataType type, Throwable cause) {
        super("Cannot marshal " + name + " of type " + type.getDataTypeString(), cause);
    }
}
