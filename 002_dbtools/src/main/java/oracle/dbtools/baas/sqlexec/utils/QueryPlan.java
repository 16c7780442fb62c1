/*
 * Holds generated SQL, its named bind values and the columns it returns. It builds a Statement
 * that declares each bind, and answers whether a result column holds JSON or vector data so that
 * callers can decode it. syntheticJsonColumns lists result names outside the projection that count
 * as JSON, and it is empty with the three-argument constructor.
 */
package oracle.dbtools.baas.sqlexec.utils;

import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.stmt.Statements;

public final class QueryPlan {
  private final String sql;
  private final Map<String, Object> values;
  private final List<ColumnMetadata> projection;
  private final Set<String> syntheticJsonColumns;

  QueryPlan(String sql, Map<String, Object> values, List<ColumnMetadata> projection) {
    this.sql = sql;
    this.values = values;
    this.projection = projection;
    this.syntheticJsonColumns = Set.of();
  }

  QueryPlan(String sql, Map<String, Object> values, List<ColumnMetadata> projection, Set<String> syntheticJsonColumns) {
    this.sql = sql;
    this.values = values;
    this.projection = projection;
    this.syntheticJsonColumns = syntheticJsonColumns;
  }

  public String sql() {
    return sql;
  }

  public Map<String, Object> values() {
    return values;
  }

  /**
   * Parameters are declared in map iteration order. A null value is declared without a type
   * because it has no class, and any other value is typed by its runtime class, for example
   * BigDecimal.
   */
  Statement statement(Statements statements) {
    Statement.Builder builder = statements.query().append(sql);
    for (Map.Entry<String, Object> entry : values.entrySet()) {
      Object value = entry.getValue();
      if (value == null) {
        builder.parameter(entry.getKey());
      } else {
        builder.parameter(entry.getKey(), value.getClass());
      }
    }
    return builder.build();
  }

  @Override
  public String toString() {
    return "QueryPlan{sql='" + sql + "'}";
  }

  /**
   * Synthetic names are checked first and always count as JSON. Otherwise the first projection
   * column with the same normalized name decides, and an unmatched name gives false.
   */
  boolean jsonColumn(String name) {
    String normalized = Identifier.normalize(name);
    for (String synthetic : syntheticJsonColumns) {
      if (Identifier.normalize(synthetic).equals(normalized)) {
        return true;
      }
    }
    for (ColumnMetadata column : projection) {
      if (Identifier.normalize(column.name()).equals(normalized)) {
        return column.json();
      }
    }
    return false;
  }

  /**
   * Synthetic JSON names are not consulted here, so they always give false.
   */
  boolean vectorColumn(String name) {
    String normalized = Identifier.normalize(name);
    for (ColumnMetadata column : projection) {
      if (Identifier.normalize(column.name()).equals(normalized)) {
        return column.vector();
      }
    }
    return false;
  }
}
