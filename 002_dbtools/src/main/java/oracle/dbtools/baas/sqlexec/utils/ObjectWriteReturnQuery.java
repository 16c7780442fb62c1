/*
 * Builds a SELECT that re-reads the written rows from the target object, aliased SRC_OBJ. Each row
 * contributes one parenthesized AND group of key equalities, and the groups are joined by OR. In
 * generated mode every bind is a plain placeholder whose value starts as null and is filled in
 * after the write. Otherwise the bind holds the request's key value, wrapped in a CAST to the
 * column's CHAR or NUMBER type when the metadata calls for one. The returned QueryPlan carries the
 * SQL, the bind map and the projection's columns.
 */
package oracle.dbtools.baas.sqlexec.utils;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds read-after-write queries for generated or resolved object rows.
 * <p>
 * Rows are re-read by key, either through generated values bound later or through the key values
 * supplied in the request.
 *
 */
final class ObjectWriteReturnQuery {
  // Builds the follow-up query plan that re-reads the written rows by their keys.
  static QueryPlan build(final ObjectMetadata objectMetadata, final ProjectionSpec projection,
      final List<ObjectWriteSupport.RowData> rows, final List<ColumnMetadata> keys,
      final boolean generated) throws QueryRequestException {
    final StringBuilder sql = new StringBuilder();
    sql.append("SELECT ");
    projection.append(sql, "SRC_OBJ");
    // Rows with indexes 0 and 1 and a single key ID give WHERE (SRC_OBJ.ID = :BAAS_RETURN_R0_C0)
    // OR (SRC_OBJ.ID = :BAAS_RETURN_R1_C0), with ID shown in its quoted form.
    sql.append(" FROM ").append(objectMetadata.quotedName()).append(' ').append("SRC_OBJ").append(" WHERE ");
    final Map<String, Object> values = new LinkedHashMap<>();
    for (int rowIndex = 0; rowIndex < rows.size(); rowIndex++) {
      if (rowIndex > 0) {
        sql.append(" OR ");
      }
      sql.append('(');
      for (int keyIndex = 0; keyIndex < keys.size(); keyIndex++) {
        if (keyIndex > 0) {
          sql.append(" AND ");
        }
        final ColumnMetadata key = keys.get(keyIndex);
        // Bind names use the row's own index rather than the loop position, so a row's bind name
        // does not depend on where it sits in the list.
        final String bind = bindName(rows.get(rowIndex).index(), keyIndex);
        sql.append("SRC_OBJ").append('.').append(key.quotedName()).append(" = ");
        if (generated) {
          sql.append(':').append(bind);
        } else {
          appendLookupBind(sql, key, bind);
        }
        // In generated mode the null is only a slot; the executor overwrites it with the generated
        // value before the query runs.
        values.put(bind, generated ? null : ObjectWriteSupport.scalarValue(key,
            ObjectWriteSupport.value(rows.get(rowIndex), key)));
      }
      sql.append(')');
    }
    return new QueryPlan(sql.toString(), values, projection.columns());
  }

  // Casts CHAR and constrained NUMBER lookup binds to the column's declared type.
  private static void appendLookupBind(final StringBuilder sql, final ColumnMetadata column,
      final String bind) throws QueryRequestException {
    String castType = null;
    if ("CHAR".equalsIgnoreCase(column.dataType())) {
      final boolean bytes = "B".equals(column.charUsed());
      final Integer length = bytes ? column.dataLength() : column.charLength();
      // This reads as (!bytes && !C) || bad length: charUsed must be B or C, and the length must
      // be between 1 and 2000. For charUsed C with charLength 10, the bind renders as CAST(:bind
      // AS CHAR(10 CHAR)).
      if (!bytes && !"C".equals(column.charUsed()) || length == null
          || length < 1 || length > 2000) {
        throw invalidCastMetadata(column);
      }
      castType = "CHAR(" + length + (bytes ? " BYTE)" : " CHAR)");
    } else if ("NUMBER".equalsIgnoreCase(column.dataType())) {
      final Integer precision = column.dataPrecision();
      final Integer scale = column.dataScale();
      // A NUMBER with neither precision nor scale gets no cast. Precision 10 with scale 2 gives
      // NUMBER(10,2), a null precision with scale 0 gives NUMBER(*,0), and a precision without a
      // scale is rejected.
      if (precision != null || scale != null) {
        if (precision != null && (precision < 1 || precision > 38) || scale == null
            || scale < -84 || scale > 127) {
          throw invalidCastMetadata(column);
        }
        castType = "NUMBER(" + (precision == null ? "*" : precision) + "," + scale + ")";
      }
    }
    if (castType == null) {
      sql.append(':').append(bind);
    } else {
      sql.append("CAST(:").append(bind).append(" AS ").append(castType).append(')');
    }
  }

  private static QueryRequestException invalidCastMetadata(final ColumnMetadata column) {
    // Status 500, because the fault lies in the column metadata rather than in the request.
    return new QueryRequestException(500, "Missing or invalid CAST metadata for column: "
        + column.name());
  }

  /**
   * Row 3, key position 1 gives BAAS_RETURN_R3_C1.
   */
  static String bindName(final int rowIndex, final int keyIndex) {
    return "BAAS_RETURN_R" + rowIndex + "_C" + keyIndex;
  }

  private ObjectWriteReturnQuery() {
  }
}
