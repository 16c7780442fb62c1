package oracle.dbtools.raptor.datatypes.marshal;

import java.io.InputStream;

import oracle.dbtools.raptor.datatypes.DataType;
import oracle.dbtools.raptor.datatypes.DataValue;
import oracle.dbtools.raptor.datatypes.StringType;

/**
 * Stand-in for the SQL-developer library's type of the same name. Only the members that the code
 * calls.
 */
public interface DataValueMarshalHandler {
    void marshal(DataValue value, String name);

    void marshal(DataValue value);

    StringType getStringType();

    void startDataValue(DataType datatype, String name, boolean isNull);

    void bodyDataValue(DataType datatype, String name, String text);

    void bodyDataValue(DataType datatype, String name, Readable text);

    void bodyDataValue(DataType datatype, String name, InputStream bytes);

    @Deprecated
    void bodyDataValue(DataType datatype, String name, char[] ch, int start, int length);

    void endDataValue(DataType datatype, String name, boolean isNull);
}
