/*
 * Parses and checks the body of a row-write request against table metadata, then turns its JSON
 * values into SQL value expressions and bind values. rows() turns each element of the rows array
 * into a RowData keyed by normalized column name, and it runs scalarValue on every value so that
 * bad input fails before any SQL is built. rowColumns() then picks the table columns that the rows
 * supply. appendValueExpression() writes one placeholder and records its bind under a name from
 * bindName(). BindValues keeps each bind's column metadata next to its value. returnProjection()
 * and queryPlan() bundle the SQL, a copy of the binds and the returned columns.
 */
package oracle.dbtools.baas.sqlexec.utils;

import jakarta.json.JsonNumber;
import jakarta.json.JsonObject;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;

import java.io.IOException;
import java.math.BigInteger;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.dbtools.common.jdbc.JDBCType;
import oracle.dbtools.common.util.Timestamps;
import oracle.dbtools.json.JSONStreamsProvider;
import oracle.dbtools.json.marshal.JSONUnmarshalEventHandler;
import oracle.dbtools.plugin.api.json.JSONReader;
import oracle.dbtools.raptor.datatypes.DataValue;
import oracle.dbtools.rest.resource.jdbc.marshal.JSONDataValueUnmarshalEventHandler;

final class ObjectWriteSupport {

  static final String COLUMNS = "columns";
  static final String RETURN_ROWS = "returnRows";
  static final String ROWS = "rows";
  static final String ON_CONFLICT = "onConflict";
  static final String SOURCE_ALIAS = "SRC_OBJ";

  static BindValues bindValues() {
    return new BindValues();
  }

  /**
   * A BindValues source is copied together with its per-bind column metadata. Any other map copies
   * only the values, so metadata(name) is null for every copied entry.
   */
  static BindValues copyBindValues(Map<String, Object> values) {
    return values instanceof BindValues bindValues ? new BindValues(bindValues) : new BindValues(values);
  }

  /**
   * Rejects a body whose rows property is absent, not an array or empty, and any element that is
   * not an object, each with a 400. The index counts array positions from 0, so the third row
   * carries index 2 into its RowData.
   */
  static List<RowData> rows(JsonObject request, ObjectMetadata table) throws QueryRequestException {
    if (!request.containsKey(ROWS)
        || request.get(ROWS).getValueType() != JsonValue.ValueType.ARRAY
        || request.getJsonArray(ROWS).isEmpty()) {
      throw badRequest("Missing or invalid rows");
    }

    List<RowData> rows = new ArrayList<>();
    int index = 0;
    for (JsonValue value : request.getJsonArray(ROWS)) {
      if (value.getValueType() != JsonValue.ValueType.OBJECT) {
        throw badRequest("Invalid row");
      }
      rows.add(row(index, value.asJsonObject(), table));
      index++;
    }
    return rows;
  }

  /**
   * Stops at the first request key that is not in the allowed set, and names that key in the 400
   * message.
   */
  static void validateKeys(JsonObject request, Set<String> allowed) throws QueryRequestException {
    for (String key : request.keySet()) {
      if (!allowed.contains(key)) {
        throw badRequest("Invalid property: " + key);
      }
    }
  }

  /**
   * An absent key or JSON null means false. Only the JSON literals true and false are accepted, so
   * the string "true" or the number 1 gets a 400.
   */
  static boolean returnRows(JsonObject request) throws QueryRequestException {
    if (!request.containsKey(RETURN_ROWS) || request.isNull(RETURN_ROWS)) {
      return false;
    }
    JsonValue.ValueType type = request.get(RETURN_ROWS).getValueType();
    if (type == JsonValue.ValueType.TRUE) {
      return true;
    }
    if (type == JsonValue.ValueType.FALSE) {
      return false;
    }
    throw badRequest("Invalid returnRows");
  }

  /**
   * The supplied set is the union of keys over all rows, so a column given in only one row is
   * still included. The result follows table.columns() order, not request order: rows supplying B
   * and then A give [A, B] when the table lists A first.
   */
  static List<ColumnMetadata> rowColumns(ObjectMetadata table, List<RowData> rows) {
    Set<String> supplied = new LinkedHashSet<>();
    for (RowData row : rows) {
      supplied.addAll(row.values().keySet());
    }

    List<ColumnMetadata> columns = new ArrayList<>();
    for (ColumnMetadata column : table.columns()) {
      if (supplied.contains(Identifier.normalize(column.name()))) {
        columns.add(column);
      }
    }
    return columns;
  }

  /**
   * An absent value or JSON null writes the NULL literal and adds no bind. A JSON column without a
   * datatype wraps its bind in JSON(...), and every other column gets a bare placeholder. A JSON
   * column that has a datatype binds a DataValue built by jsonDataValue; all other columns bind
   * the result of scalarValue. Column metadata is recorded only when values is a BindValues.
   */
  static void appendValueExpression(
      StringBuilder sb,
      ColumnMetadata column,
      String bindName,
      JsonValue value,
      Map<String, Object> values) throws QueryRequestException {
    if (value == null || value.getValueType() == JsonValue.ValueType.NULL) {
      sb.append("NULL");
      return;
    }
    if (column.json() && column.datatype() == null) {
      sb.append("JSON(:").append(bindName).append(')');
    } else if (column.vector()) {
      sb.append(':').append(bindName);
    } else {
      sb.append(':').append(bindName);
    }
    Object bindValue = column.json() && column.datatype() != null ? jsonDataValue(column, value) : scalarValue(column, value);
    if (values instanceof BindValues bindValues) {
      bindValues.put(bindName, column, bindValue);
    } else {
      values.put(bindName, bindValue);
    }
  }

  /**
   * Streams the value's JSON text through a handler for the column's datatype, with fragments
   * allowed so that a top-level scalar is accepted. The first PRODUCED result is converted and
   * returned. REJECTED, FINISHED or a reader that runs out ends in a 400, and parser or I/O
   * exceptions become a 400 with the cause attached. The finally block aborts the handler on every
   * path, including the successful return.
   */
  private static DataValue jsonDataValue(ColumnMetadata column, JsonValue value) throws QueryRequestException {
    JSONDataValueUnmarshalEventHandler handler = JSONDataValueUnmarshalEventHandler.builder()
        .allowFragment(true)
        .datatype(column.datatype())
        .build();
    try (JSONReader reader = new JSONStreamsProvider().jsonReader(value.toString())) {
      while (reader.hasNext()) {
        JSONUnmarshalEventHandler.Acceptance acceptance = handler.accept(reader.next());
        if (acceptance == JSONUnmarshalEventHandler.Acceptance.PRODUCED) {
          return column.datatype().getDataValue(handler.getResult());
        }
        if (acceptance == JSONUnmarshalEventHandler.Acceptance.REJECTED
            || acceptance == JSONUnmarshalEventHandler.Acceptance.FINISHED) {
          break;
        }
      }
    } catch (RuntimeException | IOException e) {
      throw new QueryRequestException(400, "Invalid JSON for column: " + column.name(), e);
    } finally {
      handler.abort();
    }
    throw badRequest("Invalid JSON for column: " + column.name());
  }

  /**
   * Row 2, column 3 gives BAAS_R2_C3, so each row and column pair gets its own name.
   */
  static String bindName(int rowIndex, int columnIndex) {
    return "BAAS_R" + rowIndex + "_C" + columnIndex;
  }

  /**
   * JSON and vector columns bind the value's serialized JSON text. Other columns are mapped by the
   * Java type that JDBCType reports: Timestamp goes through timestampValue, byte[] needs a Base64
   * string, and objects or arrays are rejected. Strings pass through unchanged. Numbers become
   * BigInteger when the Java type is BigInteger and BigDecimal otherwise, and true or false become
   * Boolean.
   */
  static Object scalarValue(ColumnMetadata column, JsonValue value) throws QueryRequestException {
    if (value == null || value.getValueType() == JsonValue.ValueType.NULL) {
      return null;
    }
    if (column.json() || column.vector()) {
      return value.toString();
    }

    Class<?> javaType = JDBCType.javaType(column.dataType());
    if (Timestamp.class.equals(javaType)) {
      return timestampValue(column, value);
    }
    if (byte[].class.equals(javaType)) {
      if (value.getValueType() != JsonValue.ValueType.STRING) {
        throw badRequest("Invalid value for column: " + column.name());
      }
      try {
        return Base64.getDecoder().decode(((JsonString) value).getString());
      } catch (IllegalArgumentException e) {
        throw badRequest("Invalid value for column: " + column.name());
      }
    }

    if (value.getValueType() == JsonValue.ValueType.OBJECT || value.getValueType() == JsonValue.ValueType.ARRAY) {
      throw badRequest("Invalid value for column: " + column.name());
    }
    if (value.getValueType() == JsonValue.ValueType.STRING) {
      return ((JsonString) value).getString();
    }
    if (value.getValueType() == JsonValue.ValueType.NUMBER) {
      return BigInteger.class.equals(javaType) ? ((JsonNumber) value).bigIntegerValue() : ((JsonNumber) value).bigDecimalValue();
    }
    if (value.getValueType() == JsonValue.ValueType.TRUE) {
      return Boolean.TRUE;
    }
    if (value.getValueType() == JsonValue.ValueType.FALSE) {
      return Boolean.FALSE;
    }
    return value.toString();
  }

  /**
   * The value must be a string that passes Timestamps.isTimestamp and then parses. Every failure
   * gives the same 400.
   */
  private static Timestamp timestampValue(ColumnMetadata column, JsonValue value) throws QueryRequestException {
    if (value.getValueType() != JsonValue.ValueType.STRING) {
      throw badRequest("Invalid timestamp for column: " + column.name());
    }
    String text = ((JsonString) value).getString();
    if (!Timestamps.isTimestamp(text)) {
      throw badRequest("Invalid timestamp for column: " + column.name());
    }
    try {
      return Timestamps.toTimestamp(text);
    } catch (IllegalArgumentException e) {
      throw badRequest("Invalid timestamp for column: " + column.name());
    }
  }

  /**
   * Returns null when no rows are returned. Otherwise the request must carry a valid columns
   * property.
   */
  static ProjectionSpec returnProjection(JsonObject request, ObjectMetadata table, boolean returnRows) throws QueryRequestException {
    if (!returnRows) {
      return null;
    }
    return ProjectionSpec.required(request, table);
  }

  /**
   * The binds are copied into a new LinkedHashMap, so their order is kept and later changes to the
   * caller's map don't reach the plan. A non-null projection is required.
   */
  static QueryPlan queryPlan(String sql, Map<String, Object> values, ProjectionSpec projection) {
    return new QueryPlan(sql, new LinkedHashMap<>(values), projection.columns());
  }

  static QueryRequestException badRequest(String message) {
    return new QueryRequestException(400, message);
  }

  /**
   * Looks up by the normalized name that row() uses as the key. This lets callers tell an absent
   * column from an explicit JSON null, which value() returns as JsonValue.NULL and not as Java
   * null.
   */
  static boolean hasValue(RowData row, ColumnMetadata column) {
    return row.values().containsKey(Identifier.normalize(column.name()));
  }

  static JsonValue value(RowData row, ColumnMetadata column) {
    return row.values().get(Identifier.normalize(column.name()));
  }

  /**
   * Each key is resolved through requiredColumn and stored under its column's normalized name. Two
   * request keys that resolve to the same column therefore count as duplicates. The raw JsonValue
   * is kept so that appendValueExpression can convert it again later, and insertion order follows
   * the JSON object.
   */
  private static RowData row(int index, JsonObject object, ObjectMetadata table) throws QueryRequestException {
    if (object.isEmpty()) {
      throw badRequest("Invalid row");
    }
    Map<String, JsonValue> values = new LinkedHashMap<>();
    for (Map.Entry<String, JsonValue> entry : object.entrySet()) {
      ColumnMetadata column = table.requiredColumn(entry.getKey());
      String key = Identifier.normalize(column.name());
      if (values.containsKey(key)) {
        throw badRequest("Duplicate column: " + entry.getKey());
      }
      // validates the value against the column type
      scalarValue(column, entry.getValue());
      values.put(key, entry.getValue());
    }
    return new RowData(index, values);
  }

  private ObjectWriteSupport() {
  }

  /**
   * One request row: its array position and the supplied values keyed by normalized column name.
   * The map is returned as is, not copied.
   */
  static final class RowData {
    private final int index;
    private final Map<String, JsonValue> values;

    RowData(int index, Map<String, JsonValue> values) {
      this.index = index;
      this.values = values;
    }

    int index() {
      return index;
    }

    Map<String, JsonValue> values() {
      return values;
    }
  }

  /**
   * The bind order is the insertion order. Only the three-argument put records metadata, and the
   * inherited put(String, Object) stores the value alone.
   */
  static final class BindValues extends LinkedHashMap<String, Object> {

    BindValues() {
    }

    BindValues(Map<String, Object> values) {
      super(values);
    }

    BindValues(BindValues values) {
      super(values);
      metadata.putAll(values.metadata);
    }

    void put(String name, ColumnMetadata column, Object value) {
      super.put(name, value);
      metadata.put(name, column);
    }

    ColumnMetadata metadata(String name) {
      return metadata.get(name);
    }

    /**
     * Instance field initializers run after super(...) returns but before the rest of the
     * constructor body, so this map already exists when the copy constructor calls putAll.
     */
    private final Map<String, ColumnMetadata> metadata = new LinkedHashMap<>();
  }
}
