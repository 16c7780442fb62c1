package oracle.dbtools.rest.metadata.catalog.swagger;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * Metadata of a result set without columns: every answer is null, 0 or false. Subclasses answer the members they know.
 */
public class NullResultSetMetaData implements ResultSetMetaData {
    @Override
    public int getColumnCount() throws SQLException {
        return 0;
    }

    @Override
    public boolean isAutoIncrement(int a0) throws SQLException {
        return false;
    }

    @Override
    public boolean isCaseSensitive(int a0) throws SQLException {
        return false;
    }

    @Override
    public boolean isSearchable(int a0) throws SQLException {
        return false;
    }

    @Override
    public boolean isCurrency(int a0) throws SQLException {
        return false;
    }

    @Override
    public int isNullable(int a0) throws SQLException {
        return 0;
    }

    @Override
    public boolean isSigned(int a0) throws SQLException {
        return false;
    }

    @Override
    public int getColumnDisplaySize(int a0) throws SQLException {
        return 0;
    }

    @Override
    public String getColumnLabel(int a0) throws SQLException {
        return null;
    }

    @Override
    public String getColumnName(int a0) throws SQLException {
        return null;
    }

    @Override
    public String getSchemaName(int a0) throws SQLException {
        return null;
    }

    @Override
    public int getPrecision(int a0) throws SQLException {
        return 0;
    }

    @Override
    public int getScale(int a0) throws SQLException {
        return 0;
    }

    @Override
    public String getTableName(int a0) throws SQLException {
        return null;
    }

    @Override
    public String getCatalogName(int a0) throws SQLException {
        return null;
    }

    @Override
    public int getColumnType(int a0) throws SQLException {
        return 0;
    }

    @Override
    public String getColumnTypeName(int a0) throws SQLException {
        return null;
    }

    @Override
    public boolean isReadOnly(int a0) throws SQLException {
        return false;
    }

    @Override
    public boolean isWritable(int a0) throws SQLException {
        return false;
    }

    @Override
    public boolean isDefinitelyWritable(int a0) throws SQLException {
        return false;
    }

    @Override
    public String getColumnClassName(int a0) throws SQLException {
        return null;
    }

    @Override
    public <T> T unwrap(Class<T> type) throws SQLException {
        throw new SQLException("Not a wrapper of " + type.getName());
    }

    @Override
    public boolean isWrapperFor(Class<?> type) throws SQLException {
        return false;
    }
}
