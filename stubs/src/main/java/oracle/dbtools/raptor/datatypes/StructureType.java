package oracle.dbtools.raptor.datatypes;

/**
 * Stand-in for the SQL-developer library's type of the same name. Only the members that the code
 * calls.
 */
public enum StructureType {
    PRIMITIVE, RECORD, TABLE
}
