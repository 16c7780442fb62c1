/*
 * Neither method returns anything, so failures can only surface as unchecked exceptions.
 */
package oracle.dbtools.plugin.api;

/**
 * A provided type that is told when the program starts and when it stops.
 */
public interface Lifecycle {
    void startup();

    void shutdown();
}
