/*
 * Answers every column question of java.sql.ResultSetMetaData with a fixed empty value, so a
 * caller can ask anything and get null, 0 or false instead of an exception. The methods keep no
 * state and never check the column argument, so any column number gets the same empty answer, even
 * one past getColumnCount. A subclass that fills in some members inherits these empty answers for
 * the rest.
 */
package oracle.dbtools.rest.metadata.catalog.swagger;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * Metadata of a result set without columns: every answer is null, 0 or false. Subclasses answer the members they know.
 */
public class NullResultSetMetaData implements ResultSetMetaData {
    @Override
    public int getColumnCount() throws SQLException {
        // Zero columns means a caller that loops from 1 to the count reads nothing. A subclass
        // that reports columns must also override the per-column methods it wants answered.
        return 0;
    }

    @Override
    public boolean isAutoIncrement(int column) throws SQLException {
        return false;
    }

    @Override
    public boolean isCaseSensitive(int column) throws SQLException {
        return false;
    }

    @Override
    public boolean isSearchable(int column) throws SQLException {
        return false;
    }

    @Override
    public boolean isCurrency(int column) throws SQLException {
        return false;
    }

    @Override
    public int isNullable(int column) throws SQLException {
        // 0 is ResultSetMetaData.columnNoNulls, so a column that is not overridden reads as not
        // nullable rather than as unknown, which would be columnNullableUnknown, 2.
        return 0;
    }

    @Override
    public boolean isSigned(int column) throws SQLException {
        return false;
    }

    @Override
    public int getColumnDisplaySize(int column) throws SQLException {
        return 0;
    }

    @Override
    public String getColumnLabel(int column) throws SQLException {
        return null;
    }

    @Override
    public String getColumnName(int column) throws SQLException {
        return null;
    }

    @Override
    public String getSchemaName(int column) throws SQLException {
        return null;
    }

    @Override
    public int getPrecision(int column) throws SQLException {
        return 0;
    }

    @Override
    public int getScale(int column) throws SQLException {
        return 0;
    }

    @Override
    public String getTableName(int column) throws SQLException {
        return null;
    }

    @Override
    public String getCatalogName(int column) throws SQLException {
        return null;
    }

    @Override
    public int getColumnType(int column) throws SQLException {
        // 0 is java.sql.Types.NULL, so a column that is not overridden reports the SQL NULL type.
        return 0;
    }

    @Override
    public String getColumnTypeName(int column) throws SQLException {
        return null;
    }

    @Override
    public boolean isReadOnly(int column) throws SQLException {
        return false;
    }

    @Override
    public boolean isWritable(int column) throws SQLException {
        return false;
    }

    @Override
    public boolean isDefinitelyWritable(int column) throws SQLException {
        return false;
    }

    @Override
    public String getColumnClassName(int column) throws SQLException {
        return null;
    }

    @Override
    public <T> T unwrap(Class<T> type) throws SQLException {
        // Agrees with isWrapperFor, which always answers false. The message is built from
        // type.getName(), so a null type throws NullPointerException before the SQLException is
        // created.
        throw new SQLException("Not a wrapper of " + type.getName());
    }

    @Override
    public boolean isWrapperFor(Class<?> type) throws SQLException {
        return false;
    }
}
