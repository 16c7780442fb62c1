package oracle.dbtools.raptor.datatypes;

/**
 * Stand-in for the SQL-developer library's value of a data type. Only the members that the code
 * calls.
 */
public class DataValue {
    private final DataType dataType;
    private final Object typedValue;

    DataValue(DataType dataType, Object typedValue) {
        this.dataType = dataType;
        this.typedValue = typedValue;
    }

    public DataType getDataType() {
        return dataType;
    }

    public Object getTypedValue() {
        return typedValue;
    }
}
