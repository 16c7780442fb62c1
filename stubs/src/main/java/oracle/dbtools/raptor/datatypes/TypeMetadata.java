package oracle.dbtools.raptor.datatypes;

/**
 * Stand-in for the SQL-developer library's metadata of a data type. Only the members that the
 * code calls.
 */
public class TypeMetadata {
    private final Integer typeCode;

    public TypeMetadata(Integer typeCode) {
        this.typeCode = typeCode;
    }

    /** The driver's type code, or null. */
    public Integer get_type_code() {
        return typeCode;
    }
}
