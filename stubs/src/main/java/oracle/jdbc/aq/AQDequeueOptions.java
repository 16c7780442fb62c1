package oracle.jdbc.aq;

/**
 * Stand-in for the database maker's JDBC driver type of the same name: the options of a dequeue
 * from an advanced queue. Only the members that the code calls; the stand-in database has no
 * queues, so nothing reads them.
 */
public class AQDequeueOptions {
    public enum VisibilityOption { IMMEDIATE }

    /**
     * Setters here discard their argument; the driver's class stores it.
     */
    public void setRetrieveMessageId(boolean retrieveMessageId) {
    }

    public void setVisibility(VisibilityOption visibility) {
    }

    public void setWait(int wait) {
    }

    public void setConsumerName(String consumerName) {
    }
}
