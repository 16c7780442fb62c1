/*
 * Resolves the callable signatures of a stored function in the connection's current schema from
 * the data dictionary. functions parses a target of the form name or package.name and runs one
 * argument query. It groups the rows by overload into MutableFunction builders and builds only
 * those that got a return row. Each argument or return type passes through argumentType, which
 * rejects PL/SQL-only types and expands object and collection types recursively through namedType
 * and namedOrScalarType. The resolving set is mutable state shared across that recursion.
 */
package oracle.dbtools.baas.sqlexec.utils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class DictionaryFunctionMetadataProvider implements FunctionMetadataProvider {
	private final Connection conn;
	// Named types whose resolution is currently in progress further up the call chain.
	private final Set<String> resolving = new HashSet<>();

	/**
	 * The inner query marks every overload partition (a null overload counts as '0') that has a
	 * position-0 row, which is the return value, and the outer filter keeps only those, so
	 * procedures yield no rows; data_level = 0 keeps top-level arguments only, and sorting by
	 * sequence puts each overload's arguments in declaration order.
	 */
	private static final String STANDALONE_ARGUMENTS_SQL = "SELECT argument_name, position, sequence, in_out, data_type, "
			+ "type_owner, type_name, type_subname, pls_type, defaulted, overload " + "FROM " //$NON-NLS-1$ //$NON-NLS-2$
			+ "(SELECT argument_name, position, sequence, in_out, data_type, " //$NON-NLS-1$
			+ "type_owner, type_name, type_subname, pls_type, defaulted, overload, " //$NON-NLS-1$
			+ "MAX(CASE WHEN position = 0 THEN 1 ELSE 0 END) OVER " //$NON-NLS-1$
			+ "(PARTITION BY NVL(overload, '0')) AS has_return " //$NON-NLS-1$
			+ "FROM user_arguments WHERE package_name IS NULL " //$NON-NLS-1$
			+ "AND object_name = ? AND data_level = 0) WHERE has_return = 1 " //$NON-NLS-1$
			+ "ORDER BY NVL(overload, '0'), sequence"; //$NON-NLS-1$

	/**
	 * Built by text substitution, so the replaced fragment must match STANDALONE_ARGUMENTS_SQL
	 * exactly, or replace leaves the query unchanged; binds become package name first, then
	 * function name.
	 */
	private static final String PACKAGE_ARGUMENTS_SQL = STANDALONE_ARGUMENTS_SQL.replace("WHERE package_name IS NULL " //$NON-NLS-1$
			+ "AND object_name = ?", "WHERE package_name = ? " //$NON-NLS-1$ //$NON-NLS-2$
					+ "AND object_name = ?"); //$NON-NLS-1$

	/**
	 * The left joins give one row per attribute for an object type, one row with null attribute
	 * columns for a collection or an attribute-less type, and no rows when the user schema has no
	 * such type; typecode and elem_type_name repeat on every row.
	 */
	private static final String NAMED_TYPE_SQL = "SELECT t.typecode, c.elem_type_name, a.attr_name, a.attr_type_name " //$NON-NLS-1$
			+ "FROM user_types t " + "LEFT JOIN user_coll_types c ON c.type_name = t.type_name " //$NON-NLS-1$ //$NON-NLS-2$
			+ "LEFT JOIN user_type_attrs a ON a.type_name = t.type_name " //$NON-NLS-1$
			+ "WHERE t.type_name = ? ORDER BY a.attr_no"; //$NON-NLS-1$

	DictionaryFunctionMetadataProvider(final Connection conn) {
		this.conn = conn;
	}

	@Override
	public List<RpcFunctionMetadata> functions(final String target) throws SQLException, QueryRequestException {
		final RpcTarget rpcTarget = RpcTarget.parse(target);
		return loadFunctions(rpcTarget, Identifier.normalize(conn.getSchema()));
	}

	private List<RpcFunctionMetadata> loadFunctions(
			final RpcTarget target,
			final String schema) throws SQLException, QueryRequestException {
		final String sql = target.packaged()
				? PACKAGE_ARGUMENTS_SQL
				: STANDALONE_ARGUMENTS_SQL;
		final Map<String, MutableFunction> overloads = new LinkedHashMap<>();
		try (PreparedStatement statement = conn.prepareStatement(sql)) {
			if (target.packaged()) {
				statement.setString(1, target.packageName());
				statement.setString(2, target.functionName());
			} else {
				statement.setString(1, target.functionName());
			}
			try (ResultSet resultSet = statement.executeQuery()) {
				while (resultSet.next()) {
					// A null overload maps to "" so that all rows of a non-overloaded function
					// share one map key; emptyToNull turns it back into null for the metadata.
					final String overload = overload(resultSet.getString("overload")); //$NON-NLS-1$
					final MutableFunction function = overloads.computeIfAbsent(
							overload,
							key -> new MutableFunction(
									schema,
									target.packageName(),
									target.functionName(),
									emptyToNull(key)));
					final int position = resultSet.getInt("position"); //$NON-NLS-1$
					final RpcTypeDescriptor type = argumentType(resultSet);
					// Position 0 is the return value; other positions are appended as arguments in
					// the query's sequence order.
					if (position == 0) {
						function.returnType = type;
					} else {
						function.arguments.add(new RpcArgumentMetadata(
								resultSet.getString("argument_name"), //$NON-NLS-1$
								position,
								resultSet.getString("in_out"), //$NON-NLS-1$
								"Y".equalsIgnoreCase(resultSet.getString("defaulted")), //$NON-NLS-1$ //$NON-NLS-2$
								type));
					}
				}
			}
		}
		final List<RpcFunctionMetadata> functions = new ArrayList<>();
		for (final MutableFunction function : overloads.values()) {
			// An overload that saw no position-0 row has no return type and is left out of the
			// result.
			if (function.returnType != null) {
				functions.add(function.build());
			}
		}
		return functions;
	}

	/**
	 * PL/SQL-only types are rejected before any named-type lookup. A type_name that resolves to an
	 * object or collection in the user schema wins; otherwise the result is a scalar named by
	 * data_type, or by type_name when data_type is null. Example: data_type NUMBER with no
	 * type_name gives scalar("NUMBER").
	 */
	private RpcTypeDescriptor argumentType(final ResultSet row) throws SQLException, QueryRequestException {
		final String dataType = row.getString("data_type"); //$NON-NLS-1$
		final String typeName = row.getString("type_name"); //$NON-NLS-1$
		final String typeSubname = row.getString("type_subname"); //$NON-NLS-1$
		final String plsType = row.getString("pls_type"); //$NON-NLS-1$
		rejectPlsqlOnly(dataType, typeSubname, plsType);
		if (typeName != null && !typeName.isBlank()) {
			final RpcTypeDescriptor namedType = namedType(typeName);
			if (namedType != null) {
				return namedType;
			}
		}
		return RpcTypeDescriptor.scalar(dataType == null ? typeName : dataType);
	}

	/**
	 * Returns null when the type is already being resolved, does not exist, or is neither a
	 * collection nor an OBJECT; callers then fall back to a scalar. Example: type A has an
	 * attribute of type B, and B has an attribute of type A; while resolving, the set holds {A,
	 * B}, so the inner A gives null and becomes scalar("A").
	 */
	private RpcTypeDescriptor namedType(final String typeName) throws SQLException, QueryRequestException {
		final String normalizedTypeName = Identifier.normalize(typeName);
		// A type that refers back to one still being resolved falls back to a scalar by name.
		if (!resolving.add(normalizedTypeName)) {
			return null;
		}
		final List<RpcAttributeMetadata> attributes = new ArrayList<>();
		try (PreparedStatement statement = conn.prepareStatement(NAMED_TYPE_SQL)) {
			statement.setString(1, normalizedTypeName);
			try (ResultSet resultSet = statement.executeQuery()) {
				boolean found = false;
				String typeCode = null;
				String elementName = null;
				while (resultSet.next()) {
					found = true;
					// Only the first row is read for these, since they are the same on every row.
					if (typeCode == null) {
						typeCode = resultSet.getString("typecode"); //$NON-NLS-1$
						elementName = resultSet.getString("elem_type_name"); //$NON-NLS-1$
					}
					final String attributeName = resultSet.getString("attr_name"); //$NON-NLS-1$
					if (attributeName != null) {
						attributes.add(new RpcAttributeMetadata(
								attributeName,
								namedOrScalarType(resultSet.getString("attr_type_name")))); //$NON-NLS-1$
					}
				}
				if (!found) {
					return null;
				}
				// The collection check comes before the typecode check, so any attributes gathered
				// for a collection are discarded.
				if (elementName != null && !elementName.isBlank()) {
					return RpcTypeDescriptor.collection(
							normalizedTypeName,
							namedOrScalarType(elementName));
				}
				if (!"OBJECT".equalsIgnoreCase(typeCode)) { //$NON-NLS-1$
					return null;
				}
				return RpcTypeDescriptor.object(normalizedTypeName, attributes);
			}
		} finally {
			// Runs on success, null return or exception, so that a later sibling that uses the
			// same type still resolves it fully.
			resolving.remove(normalizedTypeName);
		}
	}

	private RpcTypeDescriptor namedOrScalarType(final String typeName) throws SQLException, QueryRequestException {
		final RpcTypeDescriptor namedType = namedType(typeName);
		if (namedType != null) {
			return namedType;
		}
		return RpcTypeDescriptor.scalar(typeName);
	}

	/**
	 * Rejects with 400 when type_subname is set (a type declared inside a package), when data_type
	 * starts with PL/SQL, or when pls_type is present but data_type is null or blank.
	 */
	private static void rejectPlsqlOnly(
			final String dataType,
			final String typeSubname,
			final String plsType) throws QueryRequestException {
		final String normalizedDataType = dataType == null ? "" : dataType.toUpperCase(Locale.ROOT); //$NON-NLS-1$
		final boolean plsqlOnly = (typeSubname != null && !typeSubname.isBlank())
				|| normalizedDataType.startsWith("PL/SQL") //$NON-NLS-1$
				|| (plsType != null && normalizedDataType.isBlank());
		if (plsqlOnly) {
			throw new QueryRequestException(400, "Unsupported PL/SQL-only function signature"); //$NON-NLS-1$
		}
	}

	private static String overload(final String overload) {
		return overload == null ? "" : overload; //$NON-NLS-1$
	}

	private static String emptyToNull(final String value) {
		return value == null || value.isEmpty() ? null : value;
	}

	/**
	 * A null packageName marks a standalone function.
	 */
	private static final class RpcTarget {
		private final String packageName;
		private final String functionName;

		/**
		 * The limit of -1 keeps trailing empty parts, so "pkg." gives two parts and normalizePart
		 * rejects the empty one. Three or more parts, such as "a.b.c", throw Invalid RPC target.
		 * Example: "pkg.fn" gives package normalize("pkg") and function normalize("fn").
		 */
		static RpcTarget parse(final String target) throws QueryRequestException {
			if (target == null || target.isBlank()) {
				throw new QueryRequestException(400, "Missing RPC target"); //$NON-NLS-1$
			}
			final String[] parts = target.split("\\.", -1); //$NON-NLS-1$
			if (parts.length == 1) {
				return new RpcTarget(null, normalizePart(parts[0]));
			}
			if (parts.length == 2) {
				return new RpcTarget(normalizePart(parts[0]), normalizePart(parts[1]));
			}
			throw new QueryRequestException(400, "Invalid RPC target: " + target); //$NON-NLS-1$
		}

		RpcTarget(final String packageName, final String functionName) {
			this.packageName = packageName;
			this.functionName = functionName;
		}

		boolean packaged() {
			return packageName != null;
		}

		String packageName() {
			return packageName;
		}

		String functionName() {
			return functionName;
		}

		private static String normalizePart(final String part) throws QueryRequestException {
			if (part == null || part.isBlank()) {
				throw new QueryRequestException(400, "Invalid RPC target"); //$NON-NLS-1$
			}
			return Identifier.normalize(part);
		}
	}

	/**
	 * Accumulates one overload while rows stream in; returnType stays null until a position-0 row
	 * is seen.
	 */
	private static final class MutableFunction {
		private final String schema;
		private final String packageName;
		private final String functionName;
		private final String overload;
		private final List<RpcArgumentMetadata> arguments = new ArrayList<>();
		private RpcTypeDescriptor returnType;

		MutableFunction(
				final String schema,
				final String packageName,
				final String functionName,
				final String overload) {
			this.schema = schema;
			this.packageName = packageName;
			this.functionName = functionName;
			this.overload = overload;
		}

		RpcFunctionMetadata build() {
			return new RpcFunctionMetadata(
					schema,
					packageName,
					functionName,
					overload,
					returnType,
					arguments);
		}
	}
}
