package oracle.jdbc.dcn;

import java.util.Set;

import oracle.sql.ROWID;

/**
 * Stand-in for the database maker's JDBC driver type of the same name: the change to one row.
 * Only the members that the code calls.
 */
public interface RowChangeDescription {
    enum RowOperation { INSERT, UPDATE, DELETE }

    ROWID getRowid();

    Set<RowOperation> getRowOperations();
}
