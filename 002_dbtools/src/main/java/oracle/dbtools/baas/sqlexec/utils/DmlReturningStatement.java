/*
 * Holds a DML statement with a RETURNING clause, its named input values and the columns it
 * returns, and turns them into a Statement. Input binds are typed from column metadata when values
 * is an ObjectWriteSupport.BindValues. Each returned column adds a parameter named BAAS_RET_i,
 * where i matches returningColumn(i).
 */
package oracle.dbtools.baas.sqlexec.utils;

import java.util.List;
import java.util.Map;

import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.stmt.Statements;

final class DmlReturningStatement {
	private final String sql;
	private final Map<String, Object> values;
	private final List<ColumnMetadata> projection;

	DmlReturningStatement(final String sql, final Map<String, Object> values,
			final List<ColumnMetadata> projection) {
		this.sql = sql;
		this.values = values;
		this.projection = projection;
	}

	String sql() {
		return sql;
	}

	Map<String, Object> values() {
		return values;
	}

	List<ColumnMetadata> projection() {
		return projection;
	}

	ColumnMetadata returningColumn(final int index) {
		return projection.get(index);
	}

	/**
	 * Bind type precedence: the column's datatype, then its Java type, then untyped for a null
	 * value, else the value's runtime class. Example: an Integer value without metadata binds as
	 * Integer.class.
	 */
	Statement statement(final Statements statements) {
		Statement.Builder builder = statements.call().append(sql);
		for (var entry : values.entrySet()) {
			ColumnMetadata column = bindMetadata(entry.getKey());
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
		for (int i = 0; i < projection.size(); i += 1) {
			builder.parameter(returningBindName(i));
		}
		return builder.build();
	}

	@Override
	public String toString() {
		return "DmlReturningStatement{sql='" + sql + "'}";
	}

	static String returningBindName(final int index) {
		return "BAAS_RET_" + index;
	}

	private ColumnMetadata bindMetadata(final String name) {
		return values instanceof ObjectWriteSupport.BindValues bindValues
				? bindValues.metadata(name)
				: null;
	}
}
