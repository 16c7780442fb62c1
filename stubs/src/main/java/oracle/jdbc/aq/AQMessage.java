package oracle.jdbc.aq;

import java.sql.SQLException;

import oracle.sql.RAW;

/**
 * Stand-in for the database maker's JDBC driver type of the same name: a message dequeued from an
 * advanced queue. Only the members that the code calls.
 */
public interface AQMessage {
    RAW getRAWPayload() throws SQLException;
}
