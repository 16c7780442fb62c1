package oracle.jdbc.dcn;

import java.util.EventObject;

/**
 * Stand-in for the database maker's JDBC driver type of the same name: a change notification of
 * the database. Only the members that the code calls.
 */
public abstract class DatabaseChangeEvent extends EventObject {
    protected DatabaseChangeEvent(Object source) {
        super(source);
    }

    public abstract QueryChangeDescription[] getQueryChangeDescription();
}
