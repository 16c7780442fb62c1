/*
 * Streams a JDBC result set into a JSON document shaped as {"data":[{...},...]}, with one object
 * per row and one member per column. The four package-level write overloads choose between
 * plan-driven and projection-driven column naming (a RowMetadata) and an optional row cap, then
 * all call the private write. For each column, columnValue fetches the value in the form it needs,
 * and addColumn maps the Java type to a JSON type. Columns flagged as JSON or vector are first
 * parsed as JSON, and fall back to the plain type mapping when parsing yields nothing usable.
 */
package oracle.dbtools.baas.sqlexec.utils;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonReader;
import jakarta.json.stream.JsonGenerator;

import java.io.IOException;
import java.io.StringReader;
import java.io.Writer;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Clob;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Timestamp;
import java.util.Base64;
import java.util.List;

import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.common.jdbc.ClobReader;
import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.common.util.Timestamps;
import oracle.sql.TIMESTAMP;
import oracle.sql.TIMESTAMPLTZ;
import oracle.sql.TIMESTAMPTZ;
import oracle.sql.VECTOR;
import oracle.sql.json.OracleJsonValue;

/**
 * Shared streaming row writer for Object REST query and DML response shapes.
 */
final class ObjectQueryRows {
    /**
     * Integer.MAX_VALUE stands for no practical row cap.
     */
    static void write(ResultSet resultSet, QueryPlan plan, Writer writer) throws SQLException {
        write(resultSet, new QueryRowMetadata(plan), Integer.MAX_VALUE, writer);
    }

    static void write(ResultSet resultSet, QueryPlan plan, int maxRows, Writer writer) throws SQLException {
        write(resultSet, new QueryRowMetadata(plan), maxRows, writer);
    }

    static void write(ResultSet resultSet, List<ColumnMetadata> projection, Writer writer) throws SQLException {
        write(resultSet, new ProjectionRowMetadata(projection), Integer.MAX_VALUE, writer);
    }

    static void write(ResultSet resultSet, List<ColumnMetadata> projection, int maxRows, Writer writer)
            throws SQLException {
        write(resultSet, new ProjectionRowMetadata(projection), maxRows, writer);
    }

    /**
     * Single worker for every overload; rowMetadata decides each column's output name and whether
     * it is treated as JSON or vector.
     */
    private static void write(ResultSet resultSet, RowMetadata rowMetadata, int maxRows, Writer writer)
            throws SQLException {
        ResultSetMetaData metadata = resultSet.getMetaData();
        int columnCount = metadata.getColumnCount();
        // Closing the generator at the end of the block also closes the underlying writer, so
        // callers cannot append to it afterwards.
        try (JsonGenerator json = Json.createGenerator(writer)) {
            json.writeStartObject().writeStartArray("data");
            int rowsWritten = 0;
            // A maxRows of zero or less disables the cap. The count is checked before next(), so
            // the cursor never moves past the last written row; with maxRows 2, after two rows the
            // condition short-circuits and a third row is never fetched.
            while ((maxRows <= 0 || rowsWritten < maxRows) && resultSet.next()) {
                json.writeStartObject();
                for (int column = 1; column <= columnCount; column++) {
                    String name = rowMetadata.columnName(metadata, column);
                    // Both flags are looked up by the resolved name, so the name and the flags
                    // must come from the same RowMetadata.
                    boolean jsonColumn = rowMetadata.jsonColumn(name);
                    boolean vectorColumn = rowMetadata.vectorColumn(name);
                    addColumn(json, name, columnValue(resultSet, metadata, column, jsonColumn), jsonColumn,
                            vectorColumn);
                }
                json.writeEnd();
                rowsWritten += 1;
            }
            // The first writeEnd closes the "data" array and the second closes the outer object.
            json.writeEnd().writeEnd();
        }
    }

    /**
     * "misc.pagination.maxRows" takes precedence; only when it is absent is "jdbc.maxRows" used,
     * with 10000 as the default when that is also absent.
     */
    static int maxRows(SecureConfiguration conf) {
        String value = conf.get("misc.pagination.maxRows");
        if (value == null) {
            value = conf.get("jdbc.maxRows", Integer.toString(10_000));
        }
        return PrimitiveTypes.valueOf(value, Integer.class);
    }

    /**
     * Prefers the column label (the alias), and falls back to the column name when the label is
     * null or blank, such as "  ".
     */
    private static String columnName(ResultSetMetaData metadata, int column) throws SQLException {
        String label = metadata.getColumnLabel(column);
        return label != null && !label.isBlank() ? label : metadata.getColumnName(column);
    }

    /**
     * Order matters: a column flagged as JSON is read as OracleJsonValue whatever its SQL type,
     * vector type codes are read as VECTOR, and everything else is read generically. Any date or
     * time object is then re-read as a Timestamp, so addColumn formats all of them through one
     * branch.
     */
    private static Object columnValue(ResultSet resultSet, ResultSetMetaData metadata, int column,
            boolean jsonColumn) throws SQLException {
        if (jsonColumn) {
            return resultSet.getObject(column, OracleJsonValue.class);
        }
        if (vectorType(metadata.getColumnType(column))) {
            return resultSet.getObject(column, VECTOR.class);
        }
        Object value = resultSet.getObject(column);
        if (timestampType(value)) {
            return resultSet.getTimestamp(column);
        }
        return value;
    }

    /**
     * The five driver type codes that this class reads as VECTOR.
     */
    private static boolean vectorType(int typeCode) {
        return typeCode == -105 || typeCode == -109 || typeCode == -106 || typeCode == -107 || typeCode == -108;
    }

    private static boolean timestampType(Object value) {
        return value instanceof Timestamp || value instanceof Date || value instanceof TIMESTAMP
                || value instanceof TIMESTAMPTZ || value instanceof TIMESTAMPLTZ;
    }

    /**
     * An else-if chain: when the JSON or vector helper returns false, evaluation continues down
     * the type checks, so unparseable JSON text still ends up written as a string. Integer, Long,
     * BigInteger and BigDecimal become JSON numbers. Any other Number, such as a Double, becomes a
     * JSON string through toString.
     */
    private static void addColumn(JsonGenerator row, String columnName, Object value, boolean jsonColumn,
            boolean vectorColumn) throws SQLException {
        // A SQL NULL is written as JSON null even for JSON and vector columns.
        if (value == null) {
            row.writeNull(columnName);
        }
        else if (jsonColumn && addJsonColumn(row, columnName, value)) {
            return;
        }
        else if (vectorColumn && addVectorColumn(row, columnName, value)) {
            return;
        }
        else if (value instanceof Boolean) {
            row.write(columnName, ((Boolean) value).booleanValue());
        }
        else if (value instanceof Integer) {
            row.write(columnName, ((Integer) value).intValue());
        }
        else if (value instanceof Long) {
            row.write(columnName, ((Long) value).longValue());
        }
        else if (value instanceof BigInteger) {
            row.write(columnName, new BigDecimal((BigInteger) value));
        }
        else if (value instanceof BigDecimal) {
            row.write(columnName, (BigDecimal) value);
        }
        else if (value instanceof Number) {
            row.write(columnName, value.toString());
        }
        else if (value instanceof Timestamp) {
            row.write(columnName, Timestamps.toString((Timestamp) value));
        }
        else if (value instanceof Clob) {
            row.write(columnName, clobText((Clob) value));
        }
        else if (value instanceof byte[]) {
            // Binary values are emitted as standard Base64 text.
            row.write(columnName, Base64.getEncoder().encodeToString((byte[]) value));
        }
        else {
            row.write(columnName, value.toString());
        }
    }

    /**
     * A VECTOR object is converted directly. Other values are read as text, which must parse as a
     * JSON array. Blank text, malformed JSON, or a non-array such as "{}" makes readArray throw,
     * and the method returns false, so the caller falls back to the generic mapping.
     */
    private static boolean addVectorColumn(JsonGenerator row, String columnName, Object value) throws SQLException {
        if (value instanceof VECTOR) {
            row.write(columnName, vectorValue((VECTOR) value));
            return true;
        }
        String text = jsonText(value);
        if (text == null || text.isBlank()) {
            return false;
        }
        try (JsonReader reader = Json.createReader(new StringReader(text))) {
            row.write(columnName, reader.readArray());
            return true;
        }
        catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Accepts any JSON value, so the text "42" becomes a JSON number and "[1,2]" an array. Blank
     * or unparseable text returns false, and the value is written by the fallback branches
     * instead.
     */
    private static boolean addJsonColumn(JsonGenerator row, String columnName, Object value) throws SQLException {
        String text = jsonText(value);
        if (text == null || text.isBlank()) {
            return false;
        }
        try (JsonReader reader = Json.createReader(new StringReader(text))) {
            row.write(columnName, reader.readValue());
            return true;
        }
        catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * SQLXML and Clob values are read in full; anything else is turned into text with toString.
     */
    private static String jsonText(Object value) throws SQLException {
        if (value instanceof SQLXML) {
            return ((SQLXML) value).getString();
        }
        if (value instanceof Clob) {
            return clobText((Clob) value);
        }
        return value.toString();
    }

    /**
     * The IOException is wrapped so that callers only have to handle SQLException.
     */
    private static String clobText(Clob clob) throws SQLException {
        try {
            return StreamCopy.string(new ClobReader(clob));
        }
        catch (IOException e) {
            throw new SQLException("Unable to read CLOB", e);
        }
    }

    /**
     * Dense vectors map by element type. BINARY bytes become unsigned 0 to 255 (byte -1 becomes
     * 255), INT8 stays signed, and the float types map directly. Any other type is parsed from its
     * string form, and a parse failure here propagates to the caller.
     */
    private static JsonArray vectorValue(VECTOR vector) throws SQLException {
        if (vector.isSparse()) {
            return sparseVectorValue(vector);
        }
        switch (vector.getType()) {
        case VECTOR_BINARY:
            return unsignedBytes(vector.toByteArray());
        case VECTOR_INT8:
            return bytes(vector.toByteArray());
        case VECTOR_FLOAT32:
            return floats(vector.toFloatArray());
        case VECTOR_FLOAT64:
            return doubles(vector.toDoubleArray());
        default:
            return jsonArray(vector.stringValue());
        }
    }

    /**
     * Sparse vectors become [length, [indices], [values]]. For example, a FLOAT32 vector of length
     * 5 with indices [1,3] and values [0.5,2.0] gives [5,[1,3],[0.5,2.0]]. BINARY omits the values
     * array, giving [length, [indices]].
     */
    private static JsonArray sparseVectorValue(VECTOR vector) throws SQLException {
        switch (vector.getType()) {
        case VECTOR_BINARY:
            VECTOR.SparseBooleanArray values = vector.toSparseBooleanArray();
            return sparse(values.length(), values.indices(), null, true);
        case VECTOR_INT8:
            VECTOR.SparseByteArray int8 = vector.toSparseByteArray();
            return sparse(int8.length(), int8.indices(), bytes(int8.values()), false);
        case VECTOR_FLOAT32:
            VECTOR.SparseFloatArray float32 = vector.toSparseFloatArray();
            return sparse(float32.length(), float32.indices(), floats(float32.values()), false);
        case VECTOR_FLOAT64:
            VECTOR.SparseDoubleArray float64 = vector.toSparseDoubleArray();
            return sparse(float64.length(), float64.indices(), doubles(float64.values()), false);
        default:
            return jsonArray(vector.stringValue());
        }
    }

    /**
     * values may be null only when omitValues is true, because it is added otherwise.
     */
    private static JsonArray sparse(int length, int[] indices, JsonArray values, boolean omitValues) {
        JsonArrayBuilder result = Json.createArrayBuilder().add(length).add(ints(indices));
        if (!omitValues) {
            result.add(values);
        }
        return result.build();
    }

    private static JsonArray jsonArray(String text) {
        try (JsonReader reader = Json.createReader(new StringReader(text))) {
            return reader.readArray();
        }
    }

    private static JsonArray ints(int[] values) {
        JsonArrayBuilder result = Json.createArrayBuilder();
        for (int value : values) {
            result.add(value);
        }
        return result.build();
    }

    private static JsonArray bytes(byte[] values) {
        JsonArrayBuilder result = Json.createArrayBuilder();
        for (byte value : values) {
            result.add(value);
        }
        return result.build();
    }

    private static JsonArray unsignedBytes(byte[] values) {
        JsonArrayBuilder result = Json.createArrayBuilder();
        for (byte value : values) {
            result.add(value & 0xff);
        }
        return result.build();
    }

    private static JsonArray floats(float[] values) {
        JsonArrayBuilder result = Json.createArrayBuilder();
        for (float value : values) {
            result.add(value);
        }
        return result.build();
    }

    private static JsonArray doubles(double[] values) {
        JsonArrayBuilder result = Json.createArrayBuilder();
        for (double value : values) {
            result.add(value);
        }
        return result.build();
    }

    private ObjectQueryRows() {
    }

    /**
     * Supplies each result column's output name and its JSON or vector flags.
     */
    private interface RowMetadata {
        boolean jsonColumn(String columnName);

        boolean vectorColumn(String columnName);

        String columnName(ResultSetMetaData metadata, int column) throws SQLException;
    }

    /**
     * Takes names from the result set's labels and the flags from the query plan.
     */
    private static final class QueryRowMetadata implements RowMetadata {
        private final QueryPlan plan;

        QueryRowMetadata(QueryPlan plan) {
            this.plan = plan;
        }

        @Override
        public boolean jsonColumn(String columnName) {
            return plan.jsonColumn(columnName);
        }

        @Override
        public boolean vectorColumn(String columnName) {
            return plan.vectorColumn(columnName);
        }

        @Override
        public String columnName(ResultSetMetaData metadata, int column) throws SQLException {
            return ObjectQueryRows.columnName(metadata, column);
        }
    }

    /**
     * Takes names by position from the projection, so element n-1 names result column n and the
     * result set metadata is ignored. The projection order must therefore match the select list.
     * Flags are found by a linear name scan that returns the first match and throws
     * IllegalArgumentException for an unknown name.
     */
    private static final class ProjectionRowMetadata implements RowMetadata {
        private final List<ColumnMetadata> projection;

        ProjectionRowMetadata(List<ColumnMetadata> projection) {
            this.projection = projection;
        }

        @Override
        public boolean jsonColumn(String columnName) {
            return column(columnName).json();
        }

        @Override
        public boolean vectorColumn(String columnName) {
            return column(columnName).vector();
        }

        @Override
        public String columnName(ResultSetMetaData metadata, int column) {
            // If the result set has more columns than the projection has entries, List.get throws
            // IndexOutOfBoundsException.
            return projection.get(column - 1).name();
        }

        private ColumnMetadata column(String columnName) {
            return projection.get(index(columnName));
        }

        private int index(String columnName) {
            for (int i = 0; i < projection.size(); i++) {
                if (projection.get(i).name().equals(columnName)) {
                    return i;
                }
            }
            throw new IllegalArgumentException("Unknown projection column: " + columnName);
        }
    }
}
