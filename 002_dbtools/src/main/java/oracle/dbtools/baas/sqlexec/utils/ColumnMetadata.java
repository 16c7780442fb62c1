/*
 * Immutable description of one table column, namely its name, declared type string, primary-key
 * position, Java class, DataType and optional size attributes. The shorter constructors chain to
 * the full one, filling the missing values with 0 or null. Other classes in this package read it
 * through package-private accessors; ConflictSpec, for example, compares columns by their names
 * normalized through Identifier.
 */
package oracle.dbtools.baas.sqlexec.utils;

import oracle.dbtools.raptor.datatypes.DataType;

final class ColumnMetadata {
    /**
     * Size attributes are null whenever one of the shorter constructors was used, so callers must
     * allow for null.
     */
    private final Integer dataPrecision;
    private final Integer dataScale;
    private final Integer charLength;
    private final Integer dataLength;
    private final String charUsed;

    private final String name;
    private final String dataType;
    /**
     * Zero, the default from the two-argument constructor, means the column is not part of the
     * primary key; any value above zero marks key membership.
     */
    private final int primaryKeyPosition;
    /**
     * Both type fields are null when the column was built without them.
     */
    private final Class<?> javaType;
    private final DataType datatype;

    ColumnMetadata(String name, String dataType) {
        this(name, dataType, 0);
    }

    ColumnMetadata(String name, String dataType, int primaryKeyPosition) {
        this(name, dataType, primaryKeyPosition, null, null);
    }

    ColumnMetadata(String name, String dataType, int primaryKeyPosition, Class<?> javaType, DataType datatype) {
        this(name, dataType, primaryKeyPosition, javaType, datatype, null, null, null, null, null);
    }

    ColumnMetadata(String name, String dataType, int primaryKeyPosition, Class<?> javaType, DataType datatype,
                   Integer dataPrecision, Integer dataScale, Integer charLength, Integer dataLength,
                   String charUsed) {
        this.dataPrecision = dataPrecision;
        this.dataScale = dataScale;
        this.charLength = charLength;
        this.dataLength = dataLength;
        this.charUsed = charUsed;
        this.name = name;
        this.dataType = dataType;
        this.primaryKeyPosition = primaryKeyPosition;
        this.javaType = javaType;
        this.datatype = datatype;
    }

    String name() {
        return name;
    }

    /**
     * Delegates to Identifier.quote, so quoting rules live in one place rather than being repeated
     * per column.
     */
    String quotedName() {
        return Identifier.quote(name);
    }

    String dataType() {
        return dataType;
    }

    /**
     * The match is case-insensitive, so a declared type of "json" or "Json" also counts.
     */
    boolean json() {
        return "JSON".equalsIgnoreCase(dataType);
    }

    boolean vector() {
        return "VECTOR".equalsIgnoreCase(dataType);
    }

    boolean primaryKey() {
        return primaryKeyPosition > 0;
    }

    int primaryKeyPosition() {
        return primaryKeyPosition;
    }

    Class<?> javaType() {
        return javaType;
    }

    DataType datatype() {
        return datatype;
    }

    Integer dataPrecision() {
        return dataPrecision;
    }

    Integer dataScale() {
        return dataScale;
    }

    Integer charLength() {
        return charLength;
    }

    Integer dataLength() {
        return dataLength;
    }

    String charUsed() {
        return charUsed;
    }
}
