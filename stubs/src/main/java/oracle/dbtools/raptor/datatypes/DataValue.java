package oracle.dbtools.raptor.datatypes;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.Map;

import oracle.dbtools.raptor.datatypes.marshal.DataValueMarshalHandler;
import oracle.dbtools.raptor.datatypes.util.StringValue;

/**
 * Stand-in for the SQL-developer library's value of a data type. A record's typed value is a map
 * of its components' values by name, a table's a list of values. Only the members that the code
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

    public Object getTypedValue(ValueType type) {
        return typedValue;
    }

    public boolean isSupported() {
        return true;
    }

    public boolean isNull() {
        return typedValue == null;
    }

    public StringValue getStringValue() {
        return new StringValue(typedValue == null ? null : typedValue.toString());
    }

    public void marshal(DataValueMarshalHandler handler) {
        marshal(handler, null);
    }

    /** Start, then the components or the text (bytes for a binary value), then end. */
    public void marshal(DataValueMarshalHandler handler, String name) {
        handler.startDataValue(dataType, name, isNull());
        if (typedValue instanceof Map<?, ?> record) {
            record.forEach((k, v) -> handler.marshal((DataValue) v, (String) k));
        } else if (typedValue instanceof List<?> table) {
            table.forEach(v -> handler.marshal((DataValue) v, null));
        } else if (typedValue instanceof byte[] bytes) {
            handler.bodyDataValue(dataType, name, new ByteArrayInputStream(bytes));
        } else if (typedValue != null) {
            handler.bodyDataValue(dataType, name, typedValue.toString());
        }
        handler.endDataValue(dataType, name, isNull());
    }
}
