/*
 * Pairs SQL text with its named bind values and builds a Statement from them in statement(). Each
 * bind's declared type comes from column metadata when the values map is an
 * ObjectWriteSupport.BindValues with metadata for that name. Otherwise it comes from the runtime
 * class of the value.
 */
package oracle.dbtools.baas.sqlexec.utils;

import java.util.List;
import java.util.Map;

import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.stmt.Statements;

final class WriteStatement {

   private final String sql;
   private final Map<String, Object> values;
   private final List<String> generatedColumns;
   private final Map<String, String> generatedBindings;

   WriteStatement(final String sql, final Map<String, Object> values, final List<String> generatedColumns,
                 final Map<String, String> generatedBindings) {
      this.sql = sql;
      this.values = values;
      this.generatedColumns = generatedColumns;
      this.generatedBindings = generatedBindings;
   }

   String sql() { return sql; }
   Map<String, Object> values() { return values; }
   Map<String, String> generatedBindings() { return generatedBindings; }

   /**
    * Each bind's type is chosen in priority order: metadata datatype, then metadata Java type,
    * then an untyped parameter for a null value, then the value's class. For example, a bind "ID"
    * holding an Integer with no metadata becomes parameter("ID", Integer.class). Binds are
    * declared in the map's iteration order.
    */
   Statement statement(final Statements statements) {
      final Statement.Builder builder = statements.call().append(sql);
      for (Map.Entry<String, Object> entry : values.entrySet()) {
         final ColumnMetadata column = bindMetadata(entry.getKey());
         if (column != null && column.datatype() != null) {
            builder.parameter(entry.getKey(), column.datatype());
         } else if (column != null && column.javaType() != null) {
            builder.parameter(entry.getKey(), column.javaType());
         } else if (entry.getValue() == null) {
            builder.parameter(entry.getKey());
         } else {
            builder.parameter(entry.getKey(), entry.getValue().getClass());
         }
      }
      // generatedColumns must be non-null because isEmpty is called on it. An empty list leaves
      // the builder without generated columns.
      if (!generatedColumns.isEmpty()) {
         builder.generatedColumns(generatedColumns);
      }
      return builder.build();
   }

   @Override
   public String toString() {
      return "WriteStatement{sql='" + sql + "'}";
   }

   /**
    * A plain map yields null, so statement() falls back to value-based typing for every bind.
    */
   private ColumnMetadata bindMetadata(final String name) {
      return values instanceof ObjectWriteSupport.BindValues
            ? ((ObjectWriteSupport.BindValues)values).metadata(name)
            : null;
   }
}
