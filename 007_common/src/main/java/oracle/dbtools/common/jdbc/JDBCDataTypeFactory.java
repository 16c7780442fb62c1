package oracle.dbtools.common.jdbc;

import java.sql.Connection;
import java.util.Locale;

import oracle.dbtools.common.stmt.DataIdentifierImpl;
import oracle.dbtools.raptor.datatypes.DataType;

/**
 * Gives a column its binding type and data type from the dictionary's description of it.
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
        Class<?> type = owner == null ? JDBCType.javaType(dataType) : null;
        if (type == null) {
            throw new IllegalArgumentException("Unsupported data type: " + dataType);
        }
        String base = dataType.toUpperCase(Locale.ROOT);
        String full = base;
        if (base.equals("VECTOR") && vectorInfo != null) {
            full = base + vectorInfo;
        } else if (charLength != null && charLength > 0 && base.contains("CHAR")) {
            full = base + "(" + charLength + ("C".equals(charUsed) ? " CHAR)" : ")");
        } else if (precision != null) {
            full = base + "(" + precision + (scale == null ? ")" : "," + scale + ")");
        }
        builder.type(type).datatype(new DataType(full, base));
    }

    private JDBCDataTypeFactory() {
    }
}
