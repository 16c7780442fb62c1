package oracle.ucp.admin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import oracle.ucp.UniversalConnectionPoolException;
import oracle.ucp.jdbc.PoolDataSourceImpl;

/**
 * Stand-in for the database maker's connection pool manager: knows the started pools by name. Only
 * the members that the code calls.
 */
public final class UniversalConnectionPoolManagerImpl {
    private static final UniversalConnectionPoolManagerImpl INSTANCE = new UniversalConnectionPoolManagerImpl();

    private final Map<String, PoolDataSourceImpl> pools = new ConcurrentHashMap<>();

    private UniversalConnectionPoolManagerImpl() {
    }

    public static UniversalConnectionPoolManagerImpl getUniversalConnectionPoolManager() {
        return INSTANCE;
    }

    /**
     * Closes the pool's idle connections, and each borrowed one when it is handed back.
     */
    public void destroyConnectionPool(String name) throws UniversalConnectionPoolException {
        PoolDataSourceImpl pool = pools.remove(name);
        if (pool == null) {
            throw new UniversalConnectionPoolException("No connection pool named " + name);
        }
        pool.stop();
    }

    /**
     * Called by a pool when it starts.
     */
    public void register(String name, PoolDataSourceImpl pool) throws UniversalConnectionPoolException {
        if (pools.putIfAbsent(name, pool) != null) {
            throw new UniversalConnectionPoolException("A connection pool named " + name + " already exists");
        }
    }
}
