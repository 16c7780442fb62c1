package oracle.jdbc.dcn;

/**
 * Stand-in for the database maker's JDBC driver type of the same name: the changes to one
 * registered query. Only the members that the code calls.
 */
public interface QueryChangeDescription {
    TableChangeDescription[] getTableChangeDescription();
}
