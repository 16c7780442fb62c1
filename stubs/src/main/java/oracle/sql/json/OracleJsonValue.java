package oracle.sql.json;

/**
 * Stand-in for the database maker's JDBC driver type of the same name: a JSON value. Only the
 * members that the code calls.
 */
public interface OracleJsonValue {
    enum OracleJsonType {
        OBJECT, ARRAY, STRING, DECIMAL, DOUBLE, FLOAT, TRUE, FALSE, NULL, BINARY, DATE, TIMESTAMP,
        TIMESTAMPTZ, INTERVALDS, INTERVALYM, VECTOR
    }

    OracleJsonType getOracleJsonType();

    default OracleJsonObject asJsonObject() {
        return (OracleJsonObject) this;
    }

    default OracleJsonArray asJsonArray() {
        return (OracleJsonArray) this;
    }

    default OracleJsonVector asJsonVector() {
        return (OracleJsonVector) this;
    }

    default OracleJsonString asJsonString() {
        return (OracleJsonString) this;
    }

    default OracleJsonDecimal asJsonDecimal() {
        return (OracleJsonDecimal) this;
    }

    default OracleJsonDouble asJsonDouble() {
        return (OracleJsonDouble) this;
    }

    default OracleJsonFloat asJsonFloat() {
        return (OracleJsonFloat) this;
    }

    default OracleJsonBinary asJsonBinary() {
        return (OracleJsonBinary) this;
    }

    default OracleJsonDate asJsonDate() {
        return (OracleJsonDate) this;
    }

    default OracleJsonIntervalDS asJsonIntervalDS() {
        return (OracleJsonIntervalDS) this;
    }

    default OracleJsonIntervalYM asJsonIntervalYM() {
        return (OracleJsonIntervalYM) this;
    }

    default OracleJsonTimestamp asJsonTimestamp() {
        return (OracleJsonTimestamp) this;
    }

    default OracleJsonTimestampTZ asJsonTimestampTZ() {
        return (OracleJsonTimestampTZ) this;
    }
}
