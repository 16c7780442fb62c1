/*
 * Reads table and view metadata from the user data dictionary of the connected schema. metadata
 * finds the object, requires it to be a table or view, and flags JSON duality views. It loads the
 * columns with binding types derived through JDBCDataTypeFactory. The ObjectMetadata it returns is
 * the input to uniqueKey, which tests whether a column set is exactly a usable primary or unique
 * key, and to relationships, which lists enabled foreign keys joining two objects in either
 * direction.
 */
package oracle.dbtools.baas.sqlexec.utils;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import oracle.dbtools.common.jdbc.JDBCDataTypeFactory;
import oracle.dbtools.common.stmt.DataIdentifier;
import oracle.dbtools.common.stmt.DataIdentifierImpl;

final class DictionaryMetadataProvider implements MetadataProvider {
	private final Connection conn;

	/**
	 * Only primary or unique keys that are enabled, validated and not deferrable are counted,
	 * since only those enforce uniqueness on every row at all times; one row per key column, keyed
	 * by constraint name.
	 */
	private static final String UNIQUE_KEY_SQL = "SELECT c.constraint_name, cc.column_name " + "FROM user_constraints c " //$NON-NLS-1$ //$NON-NLS-2$
			+ "JOIN user_cons_columns cc ON cc.constraint_name = c.constraint_name AND cc.table_name = c.table_name " //$NON-NLS-1$
			+ "WHERE c.table_name = ? AND c.constraint_type IN ('P', 'U') " //$NON-NLS-1$
			+ "AND c.status = 'ENABLED' AND c.validated = 'VALIDATED' AND c.deferrable = 'NOT DEFERRABLE'"; //$NON-NLS-1$

	/**
	 * One name can match several user_objects rows of different types; duality_view is Y only for
	 * a view that is listed in user_json_duality_views.
	 */
	private static final String OBJECT_METADATA_SQL = "SELECT o.object_name, o.object_type, " //$NON-NLS-1$
			+ "CASE WHEN o.object_type = 'VIEW' AND jdv.view_name IS NOT NULL THEN 'Y' ELSE 'N' END AS duality_view " //$NON-NLS-1$
			+ "FROM user_objects o " //$NON-NLS-1$
			+ "LEFT JOIN user_json_duality_views jdv ON jdv.view_name = o.object_name " //$NON-NLS-1$
			+ "WHERE o.object_name = ?"; //$NON-NLS-1$

	/**
	 * primary_key_position is 0 for a column outside the primary key, else its position within the
	 * key; hidden columns are excluded and rows follow column_id order.
	 */
	private static final String COLUMN_METADATA_SQL = "SELECT tc.column_name, tc.data_type, tc.data_type_owner, " //$NON-NLS-1$
			+ "tc.data_precision, tc.data_scale, tc.char_length, tc.data_length, tc.char_used, tc.vector_info, " //$NON-NLS-1$
			+ "NVL(cc.position, 0) AS primary_key_position " //$NON-NLS-1$
			+ "FROM user_tab_cols tc " //$NON-NLS-1$
			+ "LEFT JOIN user_constraints c ON c.table_name = tc.table_name AND c.constraint_type = 'P' " //$NON-NLS-1$
			+ "LEFT JOIN user_cons_columns cc ON cc.owner = c.owner AND cc.constraint_name = c.constraint_name " //$NON-NLS-1$
			+ "AND cc.table_name = c.table_name AND cc.column_name = tc.column_name " //$NON-NLS-1$
			+ "WHERE tc.table_name = ? AND tc.hidden_column = 'NO' ORDER BY tc.column_id"; //$NON-NLS-1$

	/**
	 * Used before major version 23: vector_info is replaced by a typed null, so the result set
	 * keeps the same columns and the reading code is unchanged.
	 */
	private static final String COLUMN_METADATA_SQL_NO_VECTOR_INFO = COLUMN_METADATA_SQL
			.replace("tc.vector_info", "CAST(NULL AS VARCHAR2(4000)) AS vector_info"); //$NON-NLS-1$ //$NON-NLS-2$

	/**
	 * Binds 1–3 test whether the foreign key sits on the source, so source_column and
	 * target_column are always given from the source's side. Binds 4–7 accept a key from source to
	 * target or from target to source. Sorting by constraint and position keeps a composite key's
	 * column pairs in key order.
	 */
	private static final String RELATIONSHIP_SQL = "SELECT fk.constraint_name, fcc.position, " //$NON-NLS-1$
			+ "CASE WHEN fk.table_name = ? THEN 'Y' ELSE 'N' END AS source_is_child, " //$NON-NLS-1$
			+ "CASE WHEN fk.table_name = ? THEN fcc.column_name ELSE rcc.column_name END AS source_column, " //$NON-NLS-1$
			+ "CASE WHEN fk.table_name = ? THEN rcc.column_name ELSE fcc.column_name END AS target_column " //$NON-NLS-1$
			+ "FROM user_constraints fk " //$NON-NLS-1$
			+ "JOIN user_constraints pk ON pk.constraint_name = fk.r_constraint_name " //$NON-NLS-1$
			+ "AND pk.constraint_type IN ('P', 'U') AND pk.status = 'ENABLED' " //$NON-NLS-1$
			+ "JOIN user_cons_columns fcc ON fcc.constraint_name = fk.constraint_name " //$NON-NLS-1$
			+ "JOIN user_cons_columns rcc ON rcc.constraint_name = pk.constraint_name " //$NON-NLS-1$
			+ "AND rcc.position = fcc.position " //$NON-NLS-1$
			+ "WHERE fk.constraint_type = 'R' AND fk.status = 'ENABLED' " //$NON-NLS-1$
			+ "AND ((fk.table_name = ? AND pk.table_name = ?) OR (fk.table_name = ? AND pk.table_name = ?)) " //$NON-NLS-1$
			+ "ORDER BY fk.constraint_name, fcc.position"; //$NON-NLS-1$

	DictionaryMetadataProvider(final Connection conn) {
		this.conn = conn;
	}

	@Override
	public ObjectMetadata metadata(final String objectName) throws SQLException, QueryRequestException {
		final String normalized = Identifier.normalize(objectName);
		String objectType = null;
		boolean dualityView = false;
		boolean found = false;
		try (PreparedStatement statement = conn.prepareStatement(OBJECT_METADATA_SQL)) {
			statement.setString(1, normalized);
			try (ResultSet resultSet = statement.executeQuery()) {
				// The loop stops at the first table or view. If only other types match, found is
				// still true, so the method throws 400 instead of returning null; null means no
				// object of that name exists.
				while (resultSet.next()) {
					found = true;
					String candidateType = resultSet.getString("object_type"); //$NON-NLS-1$
					if (supportedObjectType(candidateType)) {
						objectType = candidateType;
						dualityView = "Y".equals(resultSet.getString("duality_view")); //$NON-NLS-1$ //$NON-NLS-2$
						break;
					}
				}
			}
		}
		if (!found) {
			return null;
		}
		if (objectType == null) {
			throw new QueryRequestException(400, "Unsupported object type: " + objectName); //$NON-NLS-1$
		}
		final String schema = Identifier.normalize(conn.getSchema());
		return new ObjectMetadata(schema, normalized, objectType, columns(normalized), dualityView);
	}

	@Override
	public boolean uniqueKey(final ObjectMetadata metadata, final List<ColumnMetadata> columns) throws SQLException {
		final Set<String> requested = columns.stream().map(ColumnMetadata::name).collect(Collectors.toSet());
		final Map<String, Set<String>> constraints = new LinkedHashMap<>();
		try (PreparedStatement statement = conn.prepareStatement(UNIQUE_KEY_SQL)) {
			statement.setString(1, metadata.name());
			try (ResultSet resultSet = statement.executeQuery()) {
				while (resultSet.next()) {
					constraints
							.computeIfAbsent(resultSet.getString("constraint_name"), ignored -> new LinkedHashSet<>()) //$NON-NLS-1$
							.add(resultSet.getString("column_name")); //$NON-NLS-1$
				}
			}
		}
		// The request must equal one key's whole column set, order aside: for key (A, B), the
		// request {B, A} matches and {A} does not. An empty request is always false.
		return !requested.isEmpty() && constraints.containsValue(requested);
	}

	@Override
	public List<RelationMetadata> relationships(final ObjectMetadata source, final ObjectMetadata target)
			throws SQLException, QueryRequestException {
		Map<String, List<RelationMetadata.ColumnPair>> pairs = new LinkedHashMap<>();
		Map<String, Boolean> toMany = new LinkedHashMap<>();
		try (PreparedStatement statement = conn.prepareStatement(RELATIONSHIP_SQL)) {
			statement.setString(1, source.name());
			statement.setString(2, source.name());
			statement.setString(3, source.name());
			statement.setString(4, source.name());
			statement.setString(5, target.name());
			statement.setString(6, target.name());
			statement.setString(7, source.name());
			try (ResultSet resultSet = statement.executeQuery()) {
				while (resultSet.next()) {
					// Example: source DEPT, target EMP, and EMP.DEPTNO references DEPT. The
					// foreign key is on EMP, so source_is_child is N and toMany is true, with the
					// pair (DEPT.DEPTNO, EMP.DEPTNO). For a self-reference, source_is_child is
					// always Y.
					final boolean sourceIsChild = "Y".equals(resultSet.getString("source_is_child")); //$NON-NLS-1$ //$NON-NLS-2$
					final ColumnMetadata sourceColumn =
							source.requiredColumn(resultSet.getString("source_column")); //$NON-NLS-1$
					final ColumnMetadata targetColumn =
							target.requiredColumn(resultSet.getString("target_column")); //$NON-NLS-1$
					final String name = resultSet.getString("constraint_name"); //$NON-NLS-1$
					pairs.computeIfAbsent(name, ignored -> new ArrayList<>())
							.add(new RelationMetadata.ColumnPair(sourceColumn, targetColumn));
					// Written once per key column, but every row of one constraint gives the same
					// value.
					toMany.put(name, !sourceIsChild);
				}
			}
		}
		final List<RelationMetadata> result = new ArrayList<>();
		for (final var entry : pairs.entrySet()) {
			result.add(new RelationMetadata(
					entry.getKey(),
					source,
					target,
					entry.getValue(),
					toMany.get(entry.getKey())));
		}
		return result;
	}

	private Map<String, ColumnMetadata> columns(final String objectName) throws SQLException {
		final Map<String, ColumnMetadata> columns = new LinkedHashMap<>();
		DatabaseMetaData databaseMetaData = conn.getMetaData();
		// A null DatabaseMetaData also selects the query without vector_info.
		String metadataSql = databaseMetaData != null && databaseMetaData.getDatabaseMajorVersion() >= 23
				? COLUMN_METADATA_SQL
				: COLUMN_METADATA_SQL_NO_VECTOR_INFO;
		try (PreparedStatement statement = conn.prepareStatement(metadataSql)) {
			statement.setString(1, objectName);
			try (ResultSet resultSet = statement.executeQuery()) {
				while (resultSet.next()) {
					final String name = resultSet.getString("column_name"); //$NON-NLS-1$
					final String dataType = resultSet.getString("data_type"); //$NON-NLS-1$
					final int primaryKeyPosition = resultSet.getInt("primary_key_position"); //$NON-NLS-1$
					final String owner = resultSet.getString("data_type_owner"); //$NON-NLS-1$
					final String vectorInfo = resultSet.getString("vector_info"); //$NON-NLS-1$
					final Integer precision = integer(resultSet, "data_precision"); //$NON-NLS-1$
					final Integer scale = integer(resultSet, "data_scale"); //$NON-NLS-1$
					final Integer charLength = integer(resultSet, "char_length"); //$NON-NLS-1$
					final Integer dataLength = integer(resultSet, "data_length"); //$NON-NLS-1$
					final String charUsed = resultSet.getString("char_used"); //$NON-NLS-1$
					var identifierBuilder = DataIdentifierImpl.builder().name(name);
					try {
						JDBCDataTypeFactory.getInstance().applyColumnDataType(
								conn,
								identifierBuilder,
								dataType,
								owner,
								null,
								precision,
								scale,
								charLength,
								charUsed,
								vectorInfo);
					} catch (IllegalArgumentException ignored) {
						// Unsupported datatypes keep the builder's default binding type.
					}
					DataIdentifier identifier = identifierBuilder.build();
					// Keyed by the normalized name for lookup, while ColumnMetadata keeps the name
					// as the dictionary returned it.
					columns.put(
							Identifier.normalize(name),
							new ColumnMetadata(
									name,
									dataType,
									primaryKeyPosition,
									identifier.type(),
									identifier.datatype(),
									precision,
									scale,
									charLength,
									dataLength,
									charUsed));
				}
			}
		}
		return columns;
	}

	private static boolean supportedObjectType(final String objectType) {
		final String normalized = objectType == null ? "" : objectType.toUpperCase(Locale.ROOT); //$NON-NLS-1$
		return "TABLE".equals(normalized) || "VIEW".equals(normalized); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * getInt returns 0 for SQL NULL, so NULL is checked first. A NUMBER with no declared precision
	 * gives null rather than 0.
	 */
	private static Integer integer(final ResultSet resultSet, final String name) throws SQLException {
		return resultSet.getObject(name) == null ? null : resultSet.getInt(name);
	}
}
