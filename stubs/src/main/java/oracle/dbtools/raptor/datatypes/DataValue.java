package oracle.dbtools.raptor.datatypes;

import java.io.ByteArrayInputStream;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.Date;
import java.util.List;
import java.util.Map;

import oracle.dbtools.raptor.datatypes.marshal.DataValueMarshalHandler;
import oracle.dbtools.raptor.datatypes.util.StringValue;

/**
 * Stand-in for the SQL-developer library's value of a data type. A record's typed value is a map
 * of its components' values by name, a table's a list of values. Its text is in the form of the
 * REST string type: dates and timestamps as ISO-8601 instants in UTC (for example
 * {@code 2024-06-30T00:00:00Z}), LOBs as their content. Only the members that the code calls.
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

    /**
     * The requested form is ignored, so DEFAULT and DATUM return the same object. The library
     * instead converts the value to the form that is asked for.
     */
    public Object getTypedValue(ValueType type) {
        return typedValue;
    }

    /**
     * This is fixed at true for every type and value. The library's answer depends on whether it
     * can handle the value's type.
     */
    public boolean isSupported() {
        return true;
    }

    public boolean isNull() {
        return typedValue == null;
    }

    public StringValue getStringValue() {
        return new StringValue(typedValue == null ? null : text());
    }

    private String text() {
        if (typedValue instanceof Timestamp timestamp) {
            return timestamp.toInstant().toString();
        }
        if (typedValue instanceof Date date) {
            return Instant.ofEpochMilli(date.getTime()).toString();
        }
        if (typedValue instanceof OffsetDateTime time) {
            return time.toInstant().toString();
        }
        return typedValue.toString();
    }

    public void marshal(DataValueMarshalHandler handler) {
        marshal(handler, null);
    }

    /**
     * Start, then the components or the body (bytes for a binary value or BLOB, the characters of
     * a CLOB, else the text), then end.
     */
    public void marshal(DataValueMarshalHandler handler, String name) {
        handler.startDataValue(dataType, name, isNull());
        try {
            if (typedValue instanceof Map<?, ?> record) {
                record.forEach((k, v) -> handler.marshal((DataValue) v, (String) k));
            } else if (typedValue instanceof List<?> table) {
                table.forEach(v -> handler.marshal((DataValue) v, null));
            } else if (typedValue instanceof byte[] bytes) {
                handler.bodyDataValue(dataType, name, new ByteArrayInputStream(bytes));
            } else if (typedValue instanceof Blob blob) {
                handler.bodyDataValue(dataType, name, blob.getBinaryStream());
            } else if (typedValue instanceof Clob clob) {
                handler.bodyDataValue(dataType, name, clob.getCharacterStream());
            } else if (typedValue != null) {
                handler.bodyDataValue(dataType, name, text());
            }
        } catch (SQLException e) {
            throw new DataTypeMarshallingException(name, dataType, e);
        }
        handler.endDataValue(dataType, name, isNull());
    }
}
