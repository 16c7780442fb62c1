/*
 * Stateless singleton that turns dictionary column descriptions and fetched values into the
 * data-type model. applyColumnDataType works out a Java binding class and a full type text from
 * the dictionary fields and writes both into a DataIdentifierImpl builder. dataValue picks a
 * DataType from the column's JDBC metadata and wraps the value the driver returns.
 */
package oracle.dbtools.common.jdbc;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Locale;

import oracle.dbtools.common.stmt.DataIdentifierImpl;
import oracle.dbtools.raptor.datatypes.DataType;
import oracle.dbtools.raptor.datatypes.DataValue;
import oracle.dbtools.raptor.datatypes.EncodeAs;
import oracle.dbtools.raptor.datatypes.StructureType;
import oracle.dbtools.raptor.datatypes.oracle.sql.BOOLEAN;
import oracle.dbtools.raptor.datatypes.oracle.sql.NumericDatum;
import oracle.sql.json.OracleJsonFactory;

/**
 * Gives a column its binding type and data type from the dictionary's description of it, and a
 * result column's value its data value.
 */
public final class JDBCDataTypeFactory {
    private static final JDBCDataTypeFactory INSTANCE = new JDBCDataTypeFactory();

    public static JDBCDataTypeFactory getInstance() {
        return INSTANCE;
    }

    /**
     * @throws IllegalArgumentException for a type it does not know, such as a user-defined type
     *         (one with an owner)
     */
    public void applyColumnDataType(Connection conn, DataIdentifierImpl.Builder builder, String dataType,
            String owner, String typeSubname, Integer precision, Integer scale, Integer charLength,
            String charUsed, String vectorInfo) {
        // A column with an owner is rejected without any lookup; otherwise JDBCType.javaType maps
        // the type name to a Java class, null meaning unknown.
        Class<?> type = owner == null ? JDBCType.javaType(dataType) : null;
        if (type == null) {
            throw new IllegalArgumentException("Unsupported data type: " + dataType);
        }
        // Locale.ROOT keeps the upper-casing the same whatever the default locale is.
        String base = dataType.toUpperCase(Locale.ROOT);
        String full = base;
        // Only one suffix is added, chosen in this order: vector info, character length,
        // precision. VARCHAR2 with charLength 20 gives VARCHAR2(20 CHAR) when charUsed is C and
        // VARCHAR2(20) otherwise; NUMBER with precision 10 and scale 2 gives NUMBER(10,2), and
        // with a null scale NUMBER(10).
        if (base.equals("VECTOR") && vectorInfo != null) {
            // vectorInfo is appended as it is, with no parentheses added.
            full = base + vectorInfo;
        } else if (charLength != null && charLength > 0 && base.contains("CHAR")) {
            full = base + "(" + charLength + ("C".equals(charUsed) ? " CHAR)" : ")");
        } else if (precision != null) {
            full = base + "(" + precision + (scale == null ? ")" : "," + scale + ")");
        }
        // The DataType receives both the suffixed text and the bare upper-cased name.
        builder.type(type).datatype(new DataType(full, base));
    }

    /**
     * The value of a column of the result's current row as a data value of the column's type:
     * numeric for numbers, boolean for booleans, the JSON value of a JSON column's text, else the
     * value as the driver reads it (a LOB, a timestamp, text, bytes).
     */
    public DataValue dataValue(ResultSet rows, int column) throws SQLException {
        ResultSetMetaData meta = rows.getMetaData();
        String name = meta.getColumnTypeName(column);
        // JSON is recognised by type name before the JDBC type code is looked at; a SQL NULL stays
        // null instead of being parsed.
        if ("JSON".equalsIgnoreCase(name)) {
            String text = rows.getString(column);
            return new DataType(name, name, StructureType.PRIMITIVE, EncodeAs.JSON, null)
                    .getDataValue(text == null ? null : new OracleJsonFactory().createJsonTextValue(new StringReader(text)));
        }
        // Every numeric JDBC code gives NumericDatum and BOOLEAN or BIT gives BOOLEAN; any other
        // code, such as Types.DATE, gets a plain DataType named after the column's type.
        DataType type = switch (meta.getColumnType(column)) {
        case Types.NUMERIC, Types.DECIMAL, Types.INTEGER, Types.SMALLINT, Types.TINYINT, Types.BIGINT, Types.REAL,
                Types.FLOAT, Types.DOUBLE -> new NumericDatum(name);
        case Types.BOOLEAN, Types.BIT -> new BOOLEAN(name);
        default -> new DataType(name, name);
        };
        // getObject returns the driver's default Java object for the column, so the value keeps
        // whatever class the driver chooses.
        return type.getDataValue(rows.getObject(column));
    }

    /**
     * Private, so the instance getInstance returns is the only one.
     */
    private JDBCDataTypeFactory() {
    }
}
