package oracle.analytics.tablow.connector.generate.model;

/**
 * A column of a view, as the database's metadata describes it (java.sql.DatabaseMetaData#getColumns),
 * with the alias that names it uniquely across the data source's views.
 */
public class ColumnMetadata {
    private final String tableName;
    private final String tableGuid;
    private final String columnName;
    private final String columnAlias;
    private final int dataType;
    private final int decimalDigits;
    private final Integer columnSize;
    private final Integer charLen;
    private final String nullable;
    private final int ordinal;

    public ColumnMetadata(String tableName, String tableGuid, String columnName, String columnAlias, int dataType,
            int decimalDigits, Integer columnSize, Integer charLen, String nullable, int ordinal) {
        this.tableName = tableName;
        this.tableGuid = tableGuid;
        this.columnName = columnName;
        this.columnAlias = columnAlias;
        this.dataType = dataType;
        this.decimalDigits = decimalDigits;
        this.columnSize = columnSize;
        this.charLen = charLen;
        this.nullable = nullable;
        this.ordinal = ordinal;
    }

    public String getTableName() {
        return tableName;
    }

    public String getTableGuid() {
        return tableGuid;
    }

    public String getColumnName() {
        return columnName;
    }

    public String getColumnAlias() {
        return columnAlias;
    }

    /** The java.sql.Types code. */
    public int getDataType() {
        return dataType;
    }

    public int getDecimalDigits() {
        return decimalDigits;
    }

    public Integer getColumnSize() {
        return columnSize;
    }

    public Integer getCharLen() {
        return charLen;
    }

    /** "YES", "NO", or "" when unknown. */
    public String getNullable() {
        return nullable;
    }

    public int getOrdinal() {
        return ordinal;
    }
}
