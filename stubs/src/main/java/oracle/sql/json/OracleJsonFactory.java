package oracle.sql.json;

import jakarta.json.Json;
import jakarta.json.JsonNumber;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;

import java.io.Reader;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.stream.Collectors;

import oracle.sql.json.OracleJsonValue.OracleJsonType;

/**
 * Stand-in for the database maker's JDBC driver type of the same name: makes JSON values, whose
 * toString is their JSON text. Only the members that the code calls.
 */
public class OracleJsonFactory {
    public OracleJsonObject createObject() {
        return new MapObject();
    }

    /** The value of a JSON text. */
    public OracleJsonValue createJsonTextValue(Reader text) {
        return of(Json.createReader(text).readValue());
    }

    private static OracleJsonValue of(JsonValue v) {
        switch (v.getValueType()) {
        case OBJECT:
            MapObject o = new MapObject();
            v.asJsonObject().forEach((k, e) -> o.put(k, of(e)));
            return o;
        case ARRAY:
            ListArray a = new ListArray();
            v.asJsonArray().forEach(e -> a.add(of(e)));
            return a;
        case STRING:
            // Strings, numbers, true, false and null all become one Scalar record that passes as
            // both OracleJsonString and OracleJsonDecimal. Unlike the driver, asJsonString or
            // asJsonDecimal on the wrong kind of scalar does not throw ClassCastException here;
            // the error comes only from bigDecimalValue on a non-number.
            return new Scalar(OracleJsonType.STRING, ((JsonString) v).getString());
        case NUMBER:
            return new Scalar(OracleJsonType.DECIMAL, ((JsonNumber) v).bigDecimalValue());
        default:
            return new Scalar(OracleJsonType.valueOf(v.getValueType().name()), null);
        }
    }

    private static final class MapObject extends LinkedHashMap<String, OracleJsonValue> implements OracleJsonObject {
        @Override
        public OracleJsonType getOracleJsonType() {
            return OracleJsonType.OBJECT;
        }

        @Override
        public OracleJsonValue put(String key, String value) {
            return put(key, new Scalar(OracleJsonType.STRING, value));
        }

        @Override
        public OracleJsonValue put(String key, long value) {
            return put(key, new Scalar(OracleJsonType.DECIMAL, BigDecimal.valueOf(value)));
        }

        @Override
        public String toString() {
            return entrySet().stream().map(e -> Json.createValue(e.getKey()) + ":" + e.getValue())
                    .collect(Collectors.joining(",", "{", "}"));
        }
    }

    private static final class ListArray extends ArrayList<OracleJsonValue> implements OracleJsonArray {
        @Override
        public OracleJsonType getOracleJsonType() {
            return OracleJsonType.ARRAY;
        }

        @Override
        public String toString() {
            return stream().map(String::valueOf).collect(Collectors.joining(",", "[", "]"));
        }
    }

    /** A scalar: its text for strings, its BigDecimal for numbers, none for true, false, null. */
    private record Scalar(OracleJsonType type, Object value) implements OracleJsonString, OracleJsonDecimal {
        @Override
        public OracleJsonType getOracleJsonType() {
            return type;
        }

        @Override
        public String getString() {
            // For true, false and null, this gives the text null.
            return String.valueOf(value);
        }

        @Override
        public BigDecimal bigDecimalValue() {
            return (BigDecimal) value;
        }

        @Override
        public String toString() {
            return type == OracleJsonType.STRING ? Json.createValue(getString()).toString()
                    : value == null ? type.name().toLowerCase() : value.toString();
        }
    }
}
