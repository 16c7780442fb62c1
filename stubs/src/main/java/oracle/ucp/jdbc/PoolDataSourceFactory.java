package oracle.ucp.jdbc;

/**
 * Stand-in for the database maker's connection pool factory.
 */
public final class PoolDataSourceFactory {
    private PoolDataSourceFactory() {
    }

    public static PoolDataSource getPoolDataSource() {
        return new PoolDataSourceImpl();
    }
}
