/*
 * Implements every ResultSet method as a fixed answer with no state: reads give null, 0 or false,
 * cursor moves report no row, and update, close and setter calls return without effect. Because
 * next is false from the start, a caller's read loop never runs. Subclasses such as MapResultSet
 * override only the cursor and lookup methods they back with data and inherit the rest. With no
 * fields, every instance answers alike and nothing done to one changes a later answer.
 */
package oracle.dbtools.rest.metadata.catalog;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * A result set without rows: every value is null, 0 or false, and every change is ignored. Subclasses answer the members they hold.
 */
public class NullResultSet implements ResultSet {
    /**
     * False on the first call and every later one, so the set is always empty; MapResultSet
     * overrides this to walk its rows.
     */
    @Override
    public boolean next() throws SQLException {
        return false;
    }

    /**
     * Nothing is released or recorded, so isClosed still answers false afterwards and every getter
     * keeps answering as before.
     */
    @Override
    public void close() throws SQLException {
    }

    /**
     * False even though the object getters all return null. A caller that reads getInt and then
     * checks wasNull therefore sees 0 with no null flag.
     */
    @Override
    public boolean wasNull() throws SQLException {
        return false;
    }

    /**
     * Every index is accepted without an exception, including 0 or a negative one, and the same
     * holds for all the index getters below.
     */
    @Override
    public String getString(int columnIndex) throws SQLException {
        return null;
    }

    /**
     * The primitive getters from here through getDouble answer false or the type's zero, because a
     * primitive cannot be null.
     */
    @Override
    public boolean getBoolean(int columnIndex) throws SQLException {
        return false;
    }

    @Override
    public byte getByte(int columnIndex) throws SQLException {
        return 0;
    }

    @Override
    public short getShort(int columnIndex) throws SQLException {
        return 0;
    }

    @Override
    public int getInt(int columnIndex) throws SQLException {
        return 0;
    }

    @Override
    public long getLong(int columnIndex) throws SQLException {
        return 0;
    }

    /**
     * The int literal 0 widens to 0.0f here and to 0.0 in getDouble.
     */
    @Override
    public float getFloat(int columnIndex) throws SQLException {
        return 0;
    }

    @Override
    public double getDouble(int columnIndex) throws SQLException {
        return 0;
    }

    /**
     * This deprecated form ignores its scale and answers null, like the form without a scale
     * further down.
     */
    @Override
    public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException {
        return null;
    }

    /**
     * Arrays and streams are null rather than empty, so callers must check for null before reading
     * a length or calling read.
     */
    @Override
    public byte[] getBytes(int columnIndex) throws SQLException {
        return null;
    }

    /**
     * Date, time and timestamp getters answer null for every column; the Calendar overloads
     * further down do the same without consulting the calendar.
     */
    @Override
    public Date getDate(int columnIndex) throws SQLException {
        return null;
    }

    @Override
    public Time getTime(int columnIndex) throws SQLException {
        return null;
    }

    @Override
    public Timestamp getTimestamp(int columnIndex) throws SQLException {
        return null;
    }

    /**
     * No stream is ever opened, so a caller has nothing to close when these return null.
     */
    @Override
    public InputStream getAsciiStream(int columnIndex) throws SQLException {
        return null;
    }

    @Override
    public InputStream getUnicodeStream(int columnIndex) throws SQLException {
        return null;
    }

    @Override
    public InputStream getBinaryStream(int columnIndex) throws SQLException {
        return null;
    }

    /**
     * The label getters mirror the index getters one for one and never look the label up, so an
     * unknown label does not fail. MapResultSet overrides this one and getObject by label to read
     * its rows.
     */
    @Override
    public String getString(String columnLabel) throws SQLException {
        return null;
    }

    /**
     * MapResultSet inherits this and the other primitive label getters. getBoolean or getInt on it
     * therefore answer false or 0 whatever its current row holds.
     */
    @Override
    public boolean getBoolean(String columnLabel) throws SQLException {
        return false;
    }

    @Override
    public byte getByte(String columnLabel) throws SQLException {
        return 0;
    }

    @Override
    public short getShort(String columnLabel) throws SQLException {
        return 0;
    }

    @Override
    public int getInt(String columnLabel) throws SQLException {
        return 0;
    }

    @Override
    public long getLong(String columnLabel) throws SQLException {
        return 0;
    }

    @Override
    public float getFloat(String columnLabel) throws SQLException {
        return 0;
    }

    @Override
    public double getDouble(String columnLabel) throws SQLException {
        return 0;
    }

    @Override
    public BigDecimal getBigDecimal(String columnLabel, int scale) throws SQLException {
        return null;
    }

    /**
     * Byte arrays by label are null as well, even in a MapResultSet whose row holds a byte array
     * under that label.
     */
    @Override
    public byte[] getBytes(String columnLabel) throws SQLException {
        return null;
    }

    @Override
    public Date getDate(String columnLabel) throws SQLException {
        return null;
    }

    @Override
    public Time getTime(String columnLabel) throws SQLException {
        return null;
    }

    @Override
    public Timestamp getTimestamp(String columnLabel) throws SQLException {
        return null;
    }

    @Override
    public InputStream getAsciiStream(String columnLabel) throws SQLException {
        return null;
    }

    @Override
    public InputStream getUnicodeStream(String columnLabel) throws SQLException {
        return null;
    }

    @Override
    public InputStream getBinaryStream(String columnLabel) throws SQLException {
        return null;
    }

    /**
     * No warning is ever collected, so getWarnings answers null both before and after
     * clearWarnings.
     */
    @Override
    public SQLWarning getWarnings() throws SQLException {
        return null;
    }

    @Override
    public void clearWarnings() throws SQLException {
    }

    @Override
    public String getCursorName() throws SQLException {
        return null;
    }

    /**
     * Null rather than an empty metadata object. MapResultSet's copy asks for metadata before its
     * row loop but uses it only inside, so copying a NullResultSet gives zero rows and no failure.
     */
    @Override
    public ResultSetMetaData getMetaData() throws SQLException {
        return null;
    }

    /**
     * Both getObject forms answer null for every column. MapResultSet replaces only the label
     * form, so getObject by index stays null there too.
     */
    @Override
    public Object getObject(int columnIndex) throws SQLException {
        return null;
    }

    @Override
    public Object getObject(String columnLabel) throws SQLException {
        return null;
    }

    /**
     * Answers 0, which is below the first JDBC column index of 1, for every label, known or not,
     * rather than throwing on an unknown one.
     */
    @Override
    public int findColumn(String columnLabel) throws SQLException {
        return 0;
    }

    /**
     * Character readers are null for both index and label, so there is nothing to read or close.
     */
    @Override
    public Reader getCharacterStream(int columnIndex) throws SQLException {
        return null;
    }

    @Override
    public Reader getCharacterStream(String columnLabel) throws SQLException {
        return null;
    }

    @Override
    public BigDecimal getBigDecimal(int columnIndex) throws SQLException {
        return null;
    }

    @Override
    public BigDecimal getBigDecimal(String columnLabel) throws SQLException {
        return null;
    }

    /**
     * The four position tests all answer false, as JDBC requires of a result set without rows.
     * MapResultSet does not override them, so they stay false even while it is on a row.
     */
    @Override
    public boolean isBeforeFirst() throws SQLException {
        return false;
    }

    @Override
    public boolean isAfterLast() throws SQLException {
        return false;
    }

    @Override
    public boolean isFirst() throws SQLException {
        return false;
    }

    @Override
    public boolean isLast() throws SQLException {
        return false;
    }

    /**
     * Nothing is kept to rewind here; beforeFirst is one of the methods MapResultSet overrides, to
     * reset its cursor to -1.
     */
    @Override
    public void beforeFirst() throws SQLException {
    }

    @Override
    public void afterLast() throws SQLException {
    }

    /**
     * first, last, absolute, relative and previous all answer false, meaning no row is there,
     * whatever number is passed, negative or past the end.
     */
    @Override
    public boolean first() throws SQLException {
        return false;
    }

    @Override
    public boolean last() throws SQLException {
        return false;
    }

    /**
     * 0 is the JDBC answer for no current row, and a MapResultSet on its second row answers 0 too,
     * because it does not override getRow.
     */
    @Override
    public int getRow() throws SQLException {
        return 0;
    }

    @Override
    public boolean absolute(int row) throws SQLException {
        return false;
    }

    @Override
    public boolean relative(int rows) throws SQLException {
        return false;
    }

    @Override
    public boolean previous() throws SQLException {
        return false;
    }

    /**
     * The fetch direction and size are dropped, so the getters below answer 0 whatever was set.
     */
    @Override
    public void setFetchDirection(int direction) throws SQLException {
    }

    @Override
    public int getFetchDirection() throws SQLException {
        return 0;
    }

    @Override
    public void setFetchSize(int rows) throws SQLException {
    }

    @Override
    public int getFetchSize() throws SQLException {
        return 0;
    }

    /**
     * getType and getConcurrency both answer 0, which equals none of the TYPE_ or CONCUR_
     * constants of ResultSet, so a comparison with any of them is false.
     */
    @Override
    public int getType() throws SQLException {
        return 0;
    }

    @Override
    public int getConcurrency() throws SQLException {
        return 0;
    }

    /**
     * No row is ever changed, inserted or deleted, so these three stay false even after update,
     * insertRow or deleteRow calls.
     */
    @Override
    public boolean rowUpdated() throws SQLException {
        return false;
    }

    @Override
    public boolean rowInserted() throws SQLException {
        return false;
    }

    @Override
    public boolean rowDeleted() throws SQLException {
        return false;
    }

    /**
     * Every update method from here on returns without storing its value. A read that follows
     * still gives the null or 0 above, and nothing reaches a database.
     */
    @Override
    public void updateNull(int columnIndex) throws SQLException {
    }

    @Override
    public void updateBoolean(int columnIndex, boolean x) throws SQLException {
    }

    @Override
    public void updateByte(int columnIndex, byte x) throws SQLException {
    }

    @Override
    public void updateShort(int columnIndex, short x) throws SQLException {
    }

    @Override
    public void updateInt(int columnIndex, int x) throws SQLException {
    }

    @Override
    public void updateLong(int columnIndex, long x) throws SQLException {
    }

    @Override
    public void updateFloat(int columnIndex, float x) throws SQLException {
    }

    @Override
    public void updateDouble(int columnIndex, double x) throws SQLException {
    }

    @Override
    public void updateBigDecimal(int columnIndex, BigDecimal x) throws SQLException {
    }

    @Override
    public void updateString(int columnIndex, String x) throws SQLException {
    }

    @Override
    public void updateBytes(int columnIndex, byte[] x) throws SQLException {
    }

    @Override
    public void updateDate(int columnIndex, Date x) throws SQLException {
    }

    @Override
    public void updateTime(int columnIndex, Time x) throws SQLException {
    }

    @Override
    public void updateTimestamp(int columnIndex, Timestamp x) throws SQLException {
    }

    @Override
    public void updateAsciiStream(int columnIndex, InputStream x, int length) throws SQLException {
    }

    @Override
    public void updateBinaryStream(int columnIndex, InputStream x, int length) throws SQLException {
    }

    @Override
    public void updateCharacterStream(int columnIndex, Reader x, int length) throws SQLException {
    }

    /**
     * Both the value and scaleOrLength are ignored, so no scale or length is checked.
     */
    @Override
    public void updateObject(int columnIndex, Object x, int scaleOrLength) throws SQLException {
    }

    @Override
    public void updateObject(int columnIndex, Object x) throws SQLException {
    }

    /**
     * The label forms of the updates are just as empty and never check that the label exists.
     */
    @Override
    public void updateNull(String columnLabel) throws SQLException {
    }

    @Override
    public void updateBoolean(String columnLabel, boolean x) throws SQLException {
    }

    @Override
    public void updateByte(String columnLabel, byte x) throws SQLException {
    }

    @Override
    public void updateShort(String columnLabel, short x) throws SQLException {
    }

    @Override
    public void updateInt(String columnLabel, int x) throws SQLException {
    }

    @Override
    public void updateLong(String columnLabel, long x) throws SQLException {
    }

    @Override
    public void updateFloat(String columnLabel, float x) throws SQLException {
    }

    @Override
    public void updateDouble(String columnLabel, double x) throws SQLException {
    }

    @Override
    public void updateBigDecimal(String columnLabel, BigDecimal x) throws SQLException {
    }

    @Override
    public void updateString(String columnLabel, String x) throws SQLException {
    }

    @Override
    public void updateBytes(String columnLabel, byte[] x) throws SQLException {
    }

    @Override
    public void updateDate(String columnLabel, Date x) throws SQLException {
    }

    @Override
    public void updateTime(String columnLabel, Time x) throws SQLException {
    }

    @Override
    public void updateTimestamp(String columnLabel, Timestamp x) throws SQLException {
    }

    @Override
    public void updateAsciiStream(String columnLabel, InputStream x, int length) throws SQLException {
    }

    @Override
    public void updateBinaryStream(String columnLabel, InputStream x, int length) throws SQLException {
    }

    @Override
    public void updateCharacterStream(String columnLabel, Reader x, int length) throws SQLException {
    }

    @Override
    public void updateObject(String columnLabel, Object x, int scaleOrLength) throws SQLException {
    }

    @Override
    public void updateObject(String columnLabel, Object x) throws SQLException {
    }

    /**
     * insertRow, updateRow, deleteRow and the other row operations down to moveToCurrentRow return
     * silently, so calling them in any order raises nothing.
     */
    @Override
    public void insertRow() throws SQLException {
    }

    @Override
    public void updateRow() throws SQLException {
    }

    @Override
    public void deleteRow() throws SQLException {
    }

    @Override
    public void refreshRow() throws SQLException {
    }

    @Override
    public void cancelRowUpdates() throws SQLException {
    }

    @Override
    public void moveToInsertRow() throws SQLException {
    }

    @Override
    public void moveToCurrentRow() throws SQLException {
    }

    /**
     * No Statement produced this set, so getStatement answers null.
     */
    @Override
    public Statement getStatement() throws SQLException {
        return null;
    }

    /**
     * The type map is never consulted, and the answer is null whatever classes the map names.
     */
    @Override
    public Object getObject(int columnIndex, Map<String, Class<?>> map) throws SQLException {
        return null;
    }

    /**
     * Ref, Blob, Clob and Array getters hand back null rather than an empty object, so there is
     * never one to free.
     */
    @Override
    public Ref getRef(int columnIndex) throws SQLException {
        return null;
    }

    @Override
    public Blob getBlob(int columnIndex) throws SQLException {
        return null;
    }

    @Override
    public Clob getClob(int columnIndex) throws SQLException {
        return null;
    }

    @Override
    public Array getArray(int columnIndex) throws SQLException {
        return null;
    }

    @Override
    public Object getObject(String columnLabel, Map<String, Class<?>> map) throws SQLException {
        return null;
    }

    @Override
    public Ref getRef(String columnLabel) throws SQLException {
        return null;
    }

    @Override
    public Blob getBlob(String columnLabel) throws SQLException {
        return null;
    }

    @Override
    public Clob getClob(String columnLabel) throws SQLException {
        return null;
    }

    @Override
    public Array getArray(String columnLabel) throws SQLException {
        return null;
    }

    /**
     * The Calendar overloads ignore the calendar and return null, so no time-zone conversion
     * happens.
     */
    @Override
    public Date getDate(int columnIndex, Calendar cal) throws SQLException {
        return null;
    }

    @Override
    public Date getDate(String columnLabel, Calendar cal) throws SQLException {
        return null;
    }

    @Override
    public Time getTime(int columnIndex, Calendar cal) throws SQLException {
        return null;
    }

    @Override
    public Time getTime(String columnLabel, Calendar cal) throws SQLException {
        return null;
    }

    @Override
    public Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException {
        return null;
    }

    @Override
    public Timestamp getTimestamp(String columnLabel, Calendar cal) throws SQLException {
        return null;
    }

    /**
     * URLs are always null, so these getters never parse a URL and never fail on a malformed one.
     */
    @Override
    public URL getURL(int columnIndex) throws SQLException {
        return null;
    }

    @Override
    public URL getURL(String columnLabel) throws SQLException {
        return null;
    }

    /**
     * Ref, LOB and Array updates from here on discard their argument. A stream or reader passed in
     * is neither read nor closed, so the caller still owns it.
     */
    @Override
    public void updateRef(int columnIndex, Ref x) throws SQLException {
    }

    @Override
    public void updateRef(String columnLabel, Ref x) throws SQLException {
    }

    @Override
    public void updateBlob(int columnIndex, Blob x) throws SQLException {
    }

    @Override
    public void updateBlob(String columnLabel, Blob x) throws SQLException {
    }

    @Override
    public void updateClob(int columnIndex, Clob x) throws SQLException {
    }

    @Override
    public void updateClob(String columnLabel, Clob x) throws SQLException {
    }

    @Override
    public void updateArray(int columnIndex, Array x) throws SQLException {
    }

    @Override
    public void updateArray(String columnLabel, Array x) throws SQLException {
    }

    /**
     * Row ids are null for every column, index or label.
     */
    @Override
    public RowId getRowId(int columnIndex) throws SQLException {
        return null;
    }

    @Override
    public RowId getRowId(String columnLabel) throws SQLException {
        return null;
    }

    @Override
    public void updateRowId(int columnIndex, RowId x) throws SQLException {
    }

    @Override
    public void updateRowId(String columnLabel, RowId x) throws SQLException {
    }

    /**
     * Answers 0, which equals neither HOLD_CURSORS_OVER_COMMIT nor CLOSE_CURSORS_AT_COMMIT.
     */
    @Override
    public int getHoldability() throws SQLException {
        return 0;
    }

    /**
     * False before and after close, because close records nothing.
     */
    @Override
    public boolean isClosed() throws SQLException {
        return false;
    }

    /**
     * National-character string and NClob updates are dropped, like every other update.
     */
    @Override
    public void updateNString(int columnIndex, String x) throws SQLException {
    }

    @Override
    public void updateNString(String columnLabel, String x) throws SQLException {
    }

    @Override
    public void updateNClob(int columnIndex, NClob x) throws SQLException {
    }

    @Override
    public void updateNClob(String columnLabel, NClob x) throws SQLException {
    }

    /**
     * NClob and SQLXML getters answer null, so there is never an object to free.
     */
    @Override
    public NClob getNClob(int columnIndex) throws SQLException {
        return null;
    }

    @Override
    public NClob getNClob(String columnLabel) throws SQLException {
        return null;
    }

    @Override
    public SQLXML getSQLXML(int columnIndex) throws SQLException {
        return null;
    }

    @Override
    public SQLXML getSQLXML(String columnLabel) throws SQLException {
        return null;
    }

    @Override
    public void updateSQLXML(int columnIndex, SQLXML x) throws SQLException {
    }

    @Override
    public void updateSQLXML(String columnLabel, SQLXML x) throws SQLException {
    }

    /**
     * National-character strings are null, just as getString is.
     */
    @Override
    public String getNString(int columnIndex) throws SQLException {
        return null;
    }

    @Override
    public String getNString(String columnLabel) throws SQLException {
        return null;
    }

    @Override
    public Reader getNCharacterStream(int columnIndex) throws SQLException {
        return null;
    }

    @Override
    public Reader getNCharacterStream(String columnLabel) throws SQLException {
        return null;
    }

    /**
     * The long-length stream updates, like the int-length forms above and the forms without a
     * length below, ignore both the stream and the length. A length that disagrees with the
     * stream's content is therefore never detected.
     */
    @Override
    public void updateNCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
    }

    @Override
    public void updateNCharacterStream(String columnLabel, Reader x, long length) throws SQLException {
    }

    @Override
    public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException {
    }

    @Override
    public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException {
    }

    @Override
    public void updateCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
    }

    @Override
    public void updateAsciiStream(String columnLabel, InputStream x, long length) throws SQLException {
    }

    @Override
    public void updateBinaryStream(String columnLabel, InputStream x, long length) throws SQLException {
    }

    @Override
    public void updateCharacterStream(String columnLabel, Reader x, long length) throws SQLException {
    }

    /**
     * Blob and Clob updates that take a stream or reader leave it unread, so its position is
     * unchanged when the call returns.
     */
    @Override
    public void updateBlob(int columnIndex, InputStream x, long length) throws SQLException {
    }

    @Override
    public void updateBlob(String columnLabel, InputStream x, long length) throws SQLException {
    }

    @Override
    public void updateClob(int columnIndex, Reader x, long length) throws SQLException {
    }

    @Override
    public void updateClob(String columnLabel, Reader x, long length) throws SQLException {
    }

    @Override
    public void updateNClob(int columnIndex, Reader x, long length) throws SQLException {
    }

    @Override
    public void updateNClob(String columnLabel, Reader x, long length) throws SQLException {
    }

    /**
     * The forms without a length ignore their reader or stream too, so nothing is read to its end.
     */
    @Override
    public void updateNCharacterStream(int columnIndex, Reader x) throws SQLException {
    }

    @Override
    public void updateNCharacterStream(String columnLabel, Reader x) throws SQLException {
    }

    @Override
    public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException {
    }

    @Override
    public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException {
    }

    @Override
    public void updateCharacterStream(int columnIndex, Reader x) throws SQLException {
    }

    @Override
    public void updateAsciiStream(String columnLabel, InputStream x) throws SQLException {
    }

    @Override
    public void updateBinaryStream(String columnLabel, InputStream x) throws SQLException {
    }

    @Override
    public void updateCharacterStream(String columnLabel, Reader x) throws SQLException {
    }

    @Override
    public void updateBlob(int columnIndex, InputStream x) throws SQLException {
    }

    @Override
    public void updateBlob(String columnLabel, InputStream x) throws SQLException {
    }

    @Override
    public void updateClob(int columnIndex, Reader x) throws SQLException {
    }

    @Override
    public void updateClob(String columnLabel, Reader x) throws SQLException {
    }

    @Override
    public void updateNClob(int columnIndex, Reader x) throws SQLException {
    }

    @Override
    public void updateNClob(String columnLabel, Reader x) throws SQLException {
    }

    /**
     * The typed getObject forms answer null for any requested class, even a boxed primitive, and
     * attempt no conversion.
     */
    @Override
    public <T> T getObject(int columnIndex, Class<T> type) throws SQLException {
        return null;
    }

    @Override
    public <T> T getObject(String columnLabel, Class<T> type) throws SQLException {
        return null;
    }

    /**
     * Throws even for ResultSet.class or this class itself, which keeps unwrap in line with
     * isWrapperFor answering false. The message names the requested type.
     */
    @Override
    public <T> T unwrap(Class<T> type) throws SQLException {
        throw new SQLException("Not a wrapper of " + type.getName());
    }

    /**
     * False for every type, so a caller that checks first never reaches the exception unwrap
     * throws.
     */
    @Override
    public boolean isWrapperFor(Class<?> type) throws SQLException {
        return false;
    }
}
