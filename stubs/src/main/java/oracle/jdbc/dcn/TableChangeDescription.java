package oracle.jdbc.dcn;

/**
 * Stand-in for the database maker's JDBC driver type of the same name: the changes to one table.
 * Only the members that the code calls.
 */
public interface TableChangeDescription {
    String getTableName();

    RowChangeDescription[] getRowChangeDescription();
}
