package oracle.dbtools.raptor.datatypes;

/**
 * Stand-in for the SQL-developer library's metadata of a data type. Only the members that the
 * code calls.
 */
public class TypeMetadata {
    private final Integer typeCode;
    private final String typeOwner;
    private final String typeName;

    public TypeMetadata(Integer typeCode) {
        this(typeCode, null, null);
    }

    public TypeMetadata(Integer typeCode, String typeOwner, String typeName) {
        this.typeCode = typeCode;
        this.typeOwner = typeOwner;
        this.typeName = typeName;
    }

    /** The driver's type code, or null. */
    public Integer get_type_code() {
        return typeCode;
    }

    /** The owner of a user-defined type, or null. */
    public String get_type_owner() {
        return typeOwner;
    }

    /** The name of a user-defined type, or null. */
    public String get_type_name() {
        return typeName;
    }
}
