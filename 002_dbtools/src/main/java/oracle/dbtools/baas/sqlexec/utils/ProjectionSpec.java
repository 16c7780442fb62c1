/*
 * Parses a request's columns property into the columns a statement returns, and renders them as a
 * select list or a RETURNING clause. A lone "*" selects every table column. Otherwise each entry
 * names one column, in request order.
 */
package oracle.dbtools.baas.sqlexec.utils;

import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;

import java.util.ArrayList;
import java.util.List;

final class ProjectionSpec {
  private static final String COLUMNS = "columns";
  private static final String WILDCARD_PROJECTION = "*";

  /**
   * The property must be a non-empty array of strings, otherwise the call fails with a 400. Names
   * are resolved while looping, so a bad name fails even next to "*". For example, ["*"] is
   * accepted and ["*", "ID"] is rejected.
   */
  static ProjectionSpec required(JsonObject params, ObjectMetadata table) throws QueryRequestException {
    if (!params.containsKey(COLUMNS) || params.get(COLUMNS).getValueType() != JsonValue.ValueType.ARRAY) {
      throw new QueryRequestException(400, "Missing or invalid columns");
    }
    JsonArray array = params.getJsonArray(COLUMNS);
    if (array.isEmpty()) {
      throw new QueryRequestException(400, "Missing or invalid columns");
    }
    List<ColumnMetadata> columns = new ArrayList<>();
    boolean wildcard = false;
    for (JsonValue value : array) {
      if (value.getValueType() != JsonValue.ValueType.STRING) {
        throw new QueryRequestException(400, "Invalid projection column");
      }
      String name = ((JsonString) value).getString();
      if (WILDCARD_PROJECTION.equals(name)) {
        wildcard = true;
      } else {
        columns.add(table.requiredColumn(name));
      }
    }
    if (wildcard) {
      // the wildcard must be the only entry
      if (array.size() != 1) {
        throw new QueryRequestException(400, "Invalid projection column");
      }
      // The columns are set to all table columns, so appendReturning and the plan's projection
      // list every column even though append writes alias.*.
      return new ProjectionSpec(table.columns(), true);
    }
    return new ProjectionSpec(columns, false);
  }

  ProjectionSpec(List<ColumnMetadata> columns, boolean wildcard) {
    this.columns = columns;
    this.wildcard = wildcard;
  }

  /**
   * With alias T and columns ID and NAME, this writes T.<quoted ID>, T.<quoted NAME>. A wildcard
   * writes T.*.
   */
  void append(StringBuilder sb, String alias) {
    if (wildcard) {
      sb.append(alias).append(".*");
      return;
    }
    for (int i = 0; i < columns.size(); i++) {
      if (i > 0) {
        sb.append(", ");
      }
      sb.append(alias).append('.').append(columns.get(i).quotedName());
    }
  }

  void appendReturning(StringBuilder sb) {
    for (int i = 0; i < columns.size(); i++) {
      if (i > 0) {
        sb.append(", ");
      }
      sb.append(columns.get(i).quotedName());
    }
  }

  /**
   * Writes one placeholder per column, with the bind at position i named by
   * DmlReturningStatement.returningBindName(i). The order matches appendReturning, so the i-th
   * returned column pairs with the i-th bind.
   */
  void appendReturningBinds(StringBuilder sb) {
    for (int i = 0; i < columns.size(); i++) {
      if (i > 0) {
        sb.append(", ");
      }
      sb.append(':').append(DmlReturningStatement.returningBindName(i));
    }
  }

  List<ColumnMetadata> columns() {
    return columns;
  }

  boolean wildcard() {
    return wildcard;
  }

  private final boolean wildcard;
  private final List<ColumnMetadata> columns;
}
