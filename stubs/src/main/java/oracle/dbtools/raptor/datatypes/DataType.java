package oracle.dbtools.raptor.datatypes;

/**
 * Stand-in for the SQL-developer library's data type of a column: its type name, with and without
 * its size details, and the typed values it makes. Only the members that the code calls.
 */
public class DataType {
    private final String dataTypeString;
    private final String baseDataTypeString;

    public DataType(String dataTypeString, String baseDataTypeString) {
        this.dataTypeString = dataTypeString;
        this.baseDataTypeString = baseDataTypeString;
    }

    /** The full type, e.g. {@code VECTOR(3, FLOAT32)}. */
    public String getDataTypeString() {
        return dataTypeString;
    }

    /** The type without its size details, e.g. {@code VECTOR}. */
    public String getBaseDataTypeString() {
        return baseDataTypeString;
    }

    /** The stand-in keeps no type metadata: null. */
    public TypeMetadata getTypeMetadata() {
        return null;
    }

    public DataValue getDataValue(Object value) {
        return new DataValue(this, value);
    }
}
