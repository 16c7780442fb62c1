/*
 * Binds one value to a JDBC statement parameter. A DataValue is first unwrapped to its typed
 * value. A Timestamp goes through setTimestamp; a parameter whose base datatype mentions VECTOR
 * gets a vector type code and a value converted from JSON array text; anything else goes through
 * plain setObject.
 */
package oracle.dbtools.baas.sqlexec.utils;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonNumber;
import jakarta.json.JsonReader;
import jakarta.json.JsonValue;

import java.io.StringReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.raptor.datatypes.DataValue;
import oracle.jdbc.OraclePreparedStatement;
import oracle.sql.VECTOR;

public final class JDBCInboundBinder {

    // JDBC type codes for the VECTOR variants
    private static final int VECTOR_TYPE = -105;
    private static final int VECTOR_INT8 = -106;
    private static final int VECTOR_FLOAT32 = -107;
    private static final int VECTOR_FLOAT64 = -108;
    private static final int VECTOR_BINARY = -109;

    /**
     * The Timestamp check runs first, so a Timestamp never reaches the vector path. The vector
     * path casts to OraclePreparedStatement, so the statement must be an Oracle driver statement.
     */
    public static void bind(PreparedStatement prepared, int index,
                            Statement.Parameter parameter, Object value) throws SQLException {
        Object rawValue = value instanceof DataValue ? ((DataValue) value).getTypedValue() : value;
        if (rawValue instanceof Timestamp) {
            prepared.setTimestamp(index, (Timestamp) rawValue);
        } else if (isVector(parameter)) {
            int vectorType = vectorType(parameter);
            ((OraclePreparedStatement) prepared).setObject(index, vectorValue(rawValue, vectorType), vectorType);
        } else {
            prepared.setObject(index, rawValue);
        }
    }

    /**
     * Null-safe at every level and matched case-insensitively by substring, so any base type name
     * that contains VECTOR counts.
     */
    private static boolean isVector(Statement.Parameter parameter) {
        return parameter != null && parameter.datatype() != null && parameter.datatype().getBaseDataTypeString() != null
            && parameter.datatype().getBaseDataTypeString().toUpperCase().contains("VECTOR");
    }

    /**
     * Uses the metadata type code when it is one of the five vector codes. Otherwise it scans the
     * declared type name in the order BINARY, INT8, FLOAT32, FLOAT64, so "VECTOR(3, FLOAT32)"
     * gives VECTOR_FLOAT32. With no match it falls back to the generic code.
     */
    private static int vectorType(Statement.Parameter parameter) {
        if (parameter.datatype().getTypeMetadata() != null && parameter.datatype().getTypeMetadata().get_type_code() != null) {
            int typeCode = parameter.datatype().getTypeMetadata().get_type_code();
            if (isVectorType(typeCode)) {
                return typeCode;
            }
        }
        String typeName = parameter.datatype().getDataTypeString();
        if (typeName != null) {
            String upper = typeName.toUpperCase();
            if (upper.contains("BINARY")) {
                return VECTOR_BINARY;
            }
            if (upper.contains("INT8")) {
                return VECTOR_INT8;
            }
            if (upper.contains("FLOAT32")) {
                return VECTOR_FLOAT32;
            }
            if (upper.contains("FLOAT64")) {
                return VECTOR_FLOAT64;
            }
        }
        return VECTOR_TYPE;
    }

    private static boolean isVectorType(int typeCode) {
        return typeCode == VECTOR_TYPE || typeCode == VECTOR_BINARY
            || typeCode == VECTOR_INT8 || typeCode == VECTOR_FLOAT32
            || typeCode == VECTOR_FLOAT64;
    }

    /**
     * Values that are not text, such as arrays that are already built, pass through unchanged.
     * Text must parse as a JSON array, and a parse failure or any other JSON value becomes a
     * SQLException.
     */
    private static Object vectorValue(Object value, int typeCode) throws SQLException {
        if (!(value instanceof CharSequence)) {
            return value;
        }
        JsonValue jsonValue;
        try (JsonReader reader = Json.createReader(new StringReader(value.toString()))) {
            jsonValue = reader.readValue();
        } catch (RuntimeException e) {
            throw new SQLException("Invalid VECTOR payload", e);
        }
        if (!(jsonValue instanceof JsonArray)) {
            throw new SQLException("Invalid VECTOR payload");
        }

        List<JsonValue> values = new ArrayList<>((JsonArray) jsonValue);
        switch (typeCode) {
        case VECTOR_FLOAT32: {
            float[] floats = new float[values.size()];
            for (int i = 0; i < floats.length; i++) {
                floats[i] = number(values.get(i)).floatValue();
            }
            return floats;
        }
        // Each element is rounded half-up before the exact byte conversion, so 2.5 becomes 3. A
        // value outside -128..127, such as 200, raises ArithmeticException rather than
        // SQLException.
        case VECTOR_INT8: {
            byte[] bytes = new byte[values.size()];
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = number(values.get(i)).setScale(0, RoundingMode.HALF_UP).byteValueExact();
            }
            return bytes;
        }
        // The first element decides the form. If it is a boolean, every element must be boolean
        // and the array is packed by VECTOR.ofBinaryValues. Otherwise each element is rounded to
        // an integer in 0..255 and stored as a byte, so 255 is stored as (byte) -1. An empty array
        // gives an empty byte array.
        case VECTOR_BINARY: {
            if (!values.isEmpty() && (values.get(0).getValueType() == JsonValue.ValueType.TRUE
                || values.get(0).getValueType() == JsonValue.ValueType.FALSE)) {
                boolean[] binary = new boolean[values.size()];
                for (int i = 0; i < binary.length; i++) {
                    JsonValue element = values.get(i);
                    if (element.getValueType() != JsonValue.ValueType.TRUE
                        && element.getValueType() != JsonValue.ValueType.FALSE) {
                        throw new SQLException("Invalid VECTOR payload");
                    }
                    binary[i] = element.getValueType() == JsonValue.ValueType.TRUE;
                }
                return VECTOR.ofBinaryValues(binary);
            }
            byte[] binary = new byte[values.size()];
            for (int i = 0; i < binary.length; i++) {
                int rounded = number(values.get(i)).setScale(0, RoundingMode.HALF_UP).intValueExact();
                if (rounded < 0 || rounded > 255) {
                    throw new SQLException("Invalid VECTOR payload");
                }
                binary[i] = (byte) rounded;
            }
            return binary;
        }
        // The generic code and FLOAT64 both produce doubles.
        default: {
            double[] doubles = new double[values.size()];
            for (int i = 0; i < doubles.length; i++) {
                doubles[i] = number(values.get(i)).doubleValue();
            }
            return doubles;
        }
        }
    }

    /**
     * A string, boolean or null element fails the whole payload with SQLException.
     */
    private static BigDecimal number(JsonValue value) throws SQLException {
        if (!(value instanceof JsonNumber)) {
            throw new SQLException("Invalid VECTOR payload");
        }
        return ((JsonNumber) value).bigDecimalValue();
    }

    private JDBCInboundBinder() {
        // prevent instantiation
    }
}
