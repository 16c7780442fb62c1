package oracle.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.jdbc.aq.AQDequeueOptions;
import oracle.jdbc.aq.AQMessage;

/**
 * Stand-in for the database maker's JDBC driver type of the same name: a connection of the
 * stand-in driver, {@link OracleDriver}. Only the members that the code calls. The stand-in
 * database has no advanced queues, so {@link #dequeue} fails as its other missing members do.
 */
public interface OracleConnection extends Connection {
    void setEndUserSecurityContext(EndUserSecurityContext context) throws SQLException;

    void clearEndUserSecurityContext() throws SQLException;

    AQMessage[] dequeue(String queueName, AQDequeueOptions options, String payloadType, int count) throws SQLException;
}
