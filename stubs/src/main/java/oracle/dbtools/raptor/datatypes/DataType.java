package oracle.dbtools.raptor.datatypes;

/**
 * Stand-in for the SQL-developer library's data type of a column: its type name, with and without
 * its size details, its structure (a plain value, or a record or table of named components), how
 * its text is encoded, and the typed values it makes. Only the members that the code calls.
 */
public class DataType {
    private final String dataTypeString;
    private final String baseDataTypeString;
    private final StructureType structureType;
    private final EncodeAs encodeAs;
    private final TypeMetadata typeMetadata;
    private final String[] componentNames;

    public DataType(String dataTypeString, String baseDataTypeString) {
        this(dataTypeString, baseDataTypeString, StructureType.PRIMITIVE, EncodeAs.TEXT, null);
    }

    public DataType(String dataTypeString, String baseDataTypeString, StructureType structureType, EncodeAs encodeAs,
            TypeMetadata typeMetadata, String... componentNames) {
        this.dataTypeString = dataTypeString;
        this.baseDataTypeString = baseDataTypeString;
        this.structureType = structureType;
        this.encodeAs = encodeAs;
        this.typeMetadata = typeMetadata;
        this.componentNames = componentNames;
    }

    /** The full type, e.g. {@code VECTOR(3, FLOAT32)}. */
    public String getDataTypeString() {
        return dataTypeString;
    }

    /** The type without its size details, e.g. {@code VECTOR}. */
    public String getBaseDataTypeString() {
        return baseDataTypeString;
    }

    /** The type's metadata, or null. */
    public TypeMetadata getTypeMetadata() {
        return typeMetadata;
    }

    public StructureType getStructureType() {
        return structureType;
    }

    public EncodeAs getEncodeAs() {
        return encodeAs;
    }

    /** The names of a record's components; none for other types. */
    public String[] getComponentNames() {
        return componentNames;
    }

    public DataValue getDataValue(Object value) {
        return new DataValue(this, value);
    }
}
