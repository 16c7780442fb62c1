package oracle.analytics.tablow.connector.generate;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.analytics.tablow.connector.generate.model.ColumnMetadata;
import oracle.analytics.tablow.connector.generate.model.Relationship;
import oracle.analytics.tablow.connector.generate.model.Table;
import oracle.analytics.tablow.connector.generate.model.Tables;
import oracle.dbtools.common.SecureEntropy;

/**
 * Reads an analytic view's data source from the database: the analytic view itself is the star
 * view, each of its hierarchies a view beside it, their columns as the database's metadata gives
 * them, their levels as drill paths; and the connection's URL, user and schema.
 */
public class ConnectionHelper {
    private final Connection conn;
    private final String jdbcGuid = "genericjdbc." + hex(14);

    public ConnectionHelper(Connection conn) {
        this.conn = conn;
    }

    /**
     * The views of the analytic view in the connection's schema.
     *
     * @throws IllegalArgumentException when the schema has no analytic view of that name
     */
    public Tables getTables(String avName) throws SQLException {
        Tables tables = new Tables();
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT ANALYTIC_VIEW_NAME FROM ALL_ANALYTIC_VIEWS WHERE OWNER = ? AND ANALYTIC_VIEW_NAME = ?")) {
            ps.setString(1, getSchemaName());
            ps.setString(2, avName);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    throw new IllegalArgumentException("No analytic view " + avName + " in schema " + getSchemaName());
                }
            }
        }
        Set<String> aliases = new HashSet<>();
        tables.getStarViews().add(view(avName, aliases));
        for (String[] hier : hierarchies(avName)) {
            tables.getHierarchyViews().add(view(hier[0], aliases));
        }
        return tables;
    }

    /**
     * Adds to each hierarchy view a drill path of its levels, top first, that are columns of that
     * view.
     */
    public void getDrillPath(Tables tables, String avName) throws SQLException {
        Map<String, Table> byAlias = new HashMap<>();
        for (String[] hier : hierarchies(avName)) {
            for (Table table : tables.getHierarchyViews()) {
                if (table.getViewName().equals(hier[0])) {
                    byAlias.put(hier[1], table);
                }
            }
        }
        try (PreparedStatement ps = conn.prepareStatement("SELECT HIER_ALIAS, LEVEL_NAME FROM ALL_ANALYTIC_VIEW_LEVELS"
                + " WHERE OWNER = ? AND ANALYTIC_VIEW_NAME = ? ORDER BY HIER_ALIAS, ORDER_NUM")) {
            ps.setString(1, getSchemaName());
            ps.setString(2, avName);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    Table table = byAlias.get(rs.getString(1));
                    if (table == null) {
                        continue;
                    }
                    for (ColumnMetadata column : table.getColumns()) {
                        if (column.getColumnName().equals(rs.getString(2))) {
                            table.getDrills().computeIfAbsent(rs.getString(1), k -> new ArrayList<>())
                                    .add(column.getColumnAlias());
                        }
                    }
                }
            }
        }
    }

    /**
     * Joins each star view to each hierarchy view on the first column of the hierarchy view that the
     * star view has too.
     */
    public List<Relationship> getRelationships(Tables tables, String avName) {
        List<Relationship> relationships = new ArrayList<>();
        for (Table star : tables.getStarViews()) {
            for (Table hier : tables.getHierarchyViews()) {
                join: for (ColumnMetadata h : hier.getColumns()) {
                    for (ColumnMetadata s : star.getColumns()) {
                        if (s.getColumnName().equals(h.getColumnName())) {
                            relationships.add(new Relationship(star.getViewGUID(), s.getColumnAlias(), hier.getViewGUID(),
                                    h.getColumnAlias()));
                            break join;
                        }
                    }
                }
            }
        }
        return relationships;
    }

    public String getJdbcGuid() {
        return jdbcGuid;
    }

    public String getSchemaName() throws SQLException {
        return conn.getSchema();
    }

    public String getUrl() throws SQLException {
        return conn.getMetaData().getURL();
    }

    public String getUserName() throws SQLException {
        return conn.getMetaData().getUserName();
    }

    /** The driver properties that the data source's connection sets: none. */
    public String getJdbcProperties() {
        return "";
    }

    /** The analytic view's hierarchies: each its name and its alias in the analytic view. */
    private List<String[]> hierarchies(String avName) throws SQLException {
        List<String[]> hiers = new ArrayList<>();
        try (PreparedStatement ps = conn.prepareStatement("SELECT HIER_NAME, HIER_ALIAS FROM ALL_ANALYTIC_VIEW_HIERS"
                + " WHERE OWNER = ? AND ANALYTIC_VIEW_NAME = ? ORDER BY ORDER_NUM")) {
            ps.setString(1, getSchemaName());
            ps.setString(2, avName);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    hiers.add(new String[] {rs.getString(1), rs.getString(2)});
                }
            }
        }
        return hiers;
    }

    /**
     * A view with its columns; a column whose name an earlier view took gets the alias
     * "NAME (VIEW)".
     */
    private Table view(String name, Set<String> aliases) throws SQLException {
        Table table = new Table(name, name + "_" + hex(16));
        DatabaseMetaData metaData = conn.getMetaData();
        try (ResultSet rs = metaData.getColumns(null, getSchemaName(), name, null)) {
            while (rs.next()) {
                String column = rs.getString("COLUMN_NAME");
                String alias = aliases.add(column) ? column : column + " (" + name + ")";
                aliases.add(alias);
                table.getColumns().add(new ColumnMetadata(name, table.getViewGUID(), column, alias, rs.getInt("DATA_TYPE"),
                        rs.getInt("DECIMAL_DIGITS"), integer(rs, "COLUMN_SIZE"), integer(rs, "CHAR_OCTET_LENGTH"),
                        rs.getString("IS_NULLABLE"), rs.getInt("ORDINAL_POSITION")));
            }
        }
        return table;
    }

    private static Integer integer(ResultSet rs, String column) throws SQLException {
        int value = rs.getInt(column);
        return rs.wasNull() ? null : value;
    }

    private static String hex(int bytes) {
        byte[] random = new byte[bytes];
        SecureEntropy.getInstance().secureRandom().nextBytes(random);
        StringBuilder sb = new StringBuilder();
        for (byte b : random) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }
}
