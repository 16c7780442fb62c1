package oracle.dbtools.util.encoding;

/**
 * Stand-in for the SQL-developer library's type of the same name. Only the members that the code
 * calls.
 */
public enum EncodingType {
    ENCODING_BASE64
}
