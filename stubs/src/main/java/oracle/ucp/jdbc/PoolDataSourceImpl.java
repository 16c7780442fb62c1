package oracle.ucp.jdbc;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import oracle.jdbc.datasource.OracleDataSource;
import oracle.ucp.UniversalConnectionPoolException;
import oracle.ucp.admin.UniversalConnectionPoolManagerImpl;

/**
 * Stand-in for the database maker's pooled data source: a plain pool over the stand-in driver.
 * The pool starts at the first borrow with its initial connections, lends at most its maximum at
 * once (a borrower waits up to 3 seconds), and takes a connection back when the borrower closes
 * it. The connection factory, minimum size, inactivity timeout and the failover settings have no
 * effect here.
 */
public class PoolDataSourceImpl extends OracleDataSource implements PoolDataSource {
    private final Deque<Connection> idle = new ArrayDeque<>();
    private String name = "pool" + System.identityHashCode(this);
    private int initial;
    private int max = Integer.MAX_VALUE;
    private Semaphore permits;

    @Override
    public void setConnectionFactoryClassName(String className) {
    }

    @Override
    public void setConnectionPoolName(String name) {
        this.name = name;
    }

    @Override
    public void setFastConnectionFailoverEnabled(boolean enabled) {
    }

    @Override
    public void setONSConfiguration(String configuration) {
    }

    @Override
    public void setCreateConnectionInBorrowThread(boolean value) {
    }

    @Override
    public void setInitialPoolSize(int size) {
        this.initial = size;
    }

    @Override
    public void setMinPoolSize(int size) {
    }

    @Override
    public void setMaxPoolSize(int size) {
        this.max = size;
    }

    @Override
    public void setInactiveConnectionTimeout(int seconds) {
    }

    @Override
    public Connection getConnection() throws SQLException {
        Semaphore permits = start();
        try {
            // The 3-second wait is fixed in this stub, while UCP takes its wait time from a pool
            // property with its own setter.
            if (!permits.tryAcquire(3, TimeUnit.SECONDS)) {
                throw new SQLException("All " + max + " connections of the pool " + name + " are in use");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new SQLException(e);
        }
        Connection physical;
        try {
            synchronized (this) {
                physical = idle.poll();
            }
            if (physical == null || physical.isClosed()) {
                physical = super.getConnection();
            }
        } catch (SQLException | RuntimeException e) {
            permits.release();
            throw e;
        }
        return borrowed(physical, permits);
    }

    private synchronized Semaphore start() throws SQLException {
        if (permits == null) {
            List<Connection> created = new ArrayList<>();
            try {
                while (created.size() < Math.min(initial, max)) {
                    created.add(super.getConnection());
                }
                UniversalConnectionPoolManagerImpl.getUniversalConnectionPoolManager().register(name, this);
            } catch (SQLException | UniversalConnectionPoolException e) {
                close(created);
                throw e instanceof SQLException ? (SQLException) e : new SQLException(e);
            }
            idle.addAll(created);
            // The permits are made only once, so a maximum set after the first borrow has no
            // effect here, unlike UCP, which applies pool size changes to a running pool.
            permits = new Semaphore(max, true);
        }
        return permits;
    }

    /**
     * Closes the idle connections; borrowed ones are closed when they are handed back.
     */
    public void stop() {
        List<Connection> closing;
        synchronized (this) {
            permits = null;
            closing = new ArrayList<>(idle);
            idle.clear();
        }
        close(closing);
    }

    private static void close(List<Connection> connections) {
        for (Connection connection : connections) {
            try {
                connection.close();
            } catch (SQLException e) {
                // already gone
            }
        }
    }

    private Connection borrowed(Connection physical, Semaphore permits) {
        AtomicBoolean closed = new AtomicBoolean();
        return (Connection) Proxy.newProxyInstance(getClass().getClassLoader(), physical.getClass().getInterfaces(),
                (proxy, method, args) -> {
                    if (method.getName().equals("close")) {
                        if (closed.compareAndSet(false, true)) {
                            handBack(physical, permits);
                        }
                        return null;
                    }
                    if (method.getName().equals("isClosed")) {
                        return closed.get();
                    }
                    if (closed.get() && method.getDeclaringClass() != Object.class) {
                        throw new SQLException("Closed connection", "08003", 17008);
                    }
                    try {
                        return method.invoke(physical, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                });
    }

    private void handBack(Connection physical, Semaphore permits) throws SQLException {
        boolean keep;
        synchronized (this) {
            keep = permits == this.permits;
            if (keep) {
                idle.push(physical);
            }
        }
        permits.release();
        if (!keep) {
            physical.close();
        }
    }
}
