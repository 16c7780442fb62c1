/*
 * Sets up and tears down pull-model query subscriptions through the database's BAAS package and
 * keeps the background jobs for each one. registerQuery registers the query, subscribes a client
 * to that registration and builds a ScheduledQueryListener from both answers. Only after the setup
 * connection is closed does it schedule a ChangeCapture and a HealthPing, storing both futures in
 * a cache keyed by listener. unregisterQuery first drops that cache entry, whose removal listener
 * cancels both jobs, and then deregisters the subscriber in the database. Each PL/SQL block looks
 * up the caller's project as the one where its role is OWNER.
 */
package oracle.dbtools.websocket.cqn;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledFuture;
import java.util.function.Consumer;

import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

@Provides
class CQNPullRegistration {
    private final Log log;
    private final PullNotificationScheduler scheduler;
    /**
     * Interval handed to the scheduler for ChangeCapture; HealthPing uses the fixed PING_INTERVAL
     * instead.
     */
    private final TimeDuration scheduleRate;

    /**
     * Cap on notifications per dequeue, passed unchanged to every ChangeCapture.
     */
    private final Integer maxMsgsToPull;

    /**
     * The tasks of each registered listener. The removal listener fires for replacement and
     * invalidation alike, and cancels the tasks; the cache has no size bound, so no live
     * listener's tasks are evicted.
     */
    private final Cache<ScheduledQueryListener, SubscribedFuture> scheduledTasks;

    @Inject
    CQNPullRegistration(PullNotificationScheduler scheduler,
                        @Named("cqn.pull.scheduler.rate") TimeDuration scheduleRate,
                        @Named("cqn.pull.maxMessages") int maxMsgsToPull,
                        Log log) {
        this.scheduler = scheduler;
        this.log = log;
        this.scheduleRate = scheduleRate;
        this.maxMsgsToPull = maxMsgsToPull;

        this.scheduledTasks = CacheBuilder.newBuilder()
                .removalListener(notification -> {
                    // Cancelling with interruption stops later runs of both jobs and interrupts a
                    // run in progress. The value is a SubscribedFuture because scheduleTasks is
                    // the only place that fills this cache.
                    SubscribedFuture subFuture = ((SubscribedFuture) notification.getValue());
                    subFuture.cancel();
                })
                .build();
    }

    /**
     * Any failure while opening the connection, registering or subscribing is wrapped in
     * SQLException and leaves nothing scheduled. The connection source itself is kept by the jobs,
     * which open a new connection on every run.
     */
    public QueryListener registerQuery(Callable<Connection> connSource, QueryInfo query, Consumer<QueryListener> onSocketClose) throws SQLException {
        final ScheduledQueryListener listener;
        try (Connection connection = connSource.call();
        ) {
            String sqlString = query.query();
            ScheduledQueryListener.CQNPullReg reg = getRegistration(connection, sqlString);
            String subscriberInfo = subscribeQuery(connection, reg);
            listener = new ScheduledQueryListener(query, onSocketClose, log, reg, subscriberInfo);
            log.info("registration done: " + reg.getRegId());
        }catch (Exception e) {
            throw new SQLException(e);
        }
        // Scheduling comes after the try, so the setup connection is already closed and the
        // listener is fully built before the first run.
        scheduleTasks(connSource, listener);
        return listener;
    }

    /**
     * Cancels the jobs before deregistering, so no further capture or ping starts for a subscriber
     * the database is removing. A listener that isn't in the cache still reaches the database
     * call. A non-zero status raises SQLException with the response text, which the catch wraps
     * again.
     */
    public void unregisterQuery(Callable<Connection> connSource, QueryListener listener) throws SQLException {
        // Only listeners returned by registerQuery work here; any other QueryListener fails this
        // cast with ClassCastException.
        ScheduledQueryListener pListener = ((ScheduledQueryListener) listener);
        scheduledTasks.invalidate(pListener);
        ScheduledQueryListener.CQNPullReg reg = pListener.getReg();
        String subscriberId = pListener.getSubscriberId();
        try (Connection connection = connSource.call();) {
            final CallableStatement stmt = connection.prepareCall(UNSUBSCRIBE_CQN);
            stmt.setInt(1, reg.getRegId());
            stmt.setString(2, subscriberId);
            // Binds: 1 registration id, 2 subscriber id, 3 status out, 4 response text out.
            stmt.registerOutParameter(3, Types.NUMERIC);
            stmt.registerOutParameter(4, Types.CHAR);
            stmt.execute();
            int status = stmt.getInt(3);
            if (status != 0) {
                throw new SQLException(stmt.getString(4));
            }
        } catch (Exception e) {
            throw new SQLException(e);
        }
        log.info("deregistration done: " + reg.getRegId());
    }


    /**
     * Pairs the two scheduled jobs of one listener so the cache's removal listener can cancel both
     * together.
     */
    private static class SubscribedFuture {
        private final ScheduledFuture changeCaptureTask;
        private final ScheduledFuture healthPingTask;

        SubscribedFuture(ScheduledFuture changeCaptureTask, ScheduledFuture healthPingTask) {
            this.changeCaptureTask = changeCaptureTask;
            this.healthPingTask = healthPingTask;
        }
        void cancel(){
            changeCaptureTask.cancel(true);
            healthPingTask.cancel(true);
        }
    }

    private void scheduleTasks(Callable<Connection> connSource, ScheduledQueryListener listener){
        ScheduledFuture captureFuture = scheduler.schedule(new BAASEvent.ChangeCapture(connSource, listener, this.maxMsgsToPull, log), scheduleRate);
        ScheduledFuture pingFuture = scheduler.schedule(new BAASEvent.HealthPing(connSource, listener, log), PING_INTERVAL);
        scheduledTasks.put(listener, new SubscribedFuture(captureFuture, pingFuture));
    }

    private static final TimeDuration PING_INTERVAL = TimeDuration.parse("5m");

    /**
     * Registers the query text and returns the parsed registration. Success here is status 200,
     * unlike the 0 that subscribe and deregister expect. The SELECT INTO in the block fails when
     * there is no OWNER project or more than one, and that failure surfaces as SQLException from
     * execute.
     */
    private static ScheduledQueryListener.CQNPullReg getRegistration(Connection conn, String sqlString) throws SQLException {
        try (final CallableStatement stmt = conn.prepareCall(REGISTER_CQN)) {
            stmt.setString(1, sqlString);
            stmt.registerOutParameter(2, Types.NUMERIC);
            stmt.registerOutParameter(3, Types.CHAR);
            stmt.execute();
            int status = stmt.getInt(2);
            String body = stmt.getString(3);
            if (status != 200) {
                throw new SQLException(body);
            }
            // The connection's current schema is handed to the parser together with the JSON
            // response.
            return ScheduledQueryListener.CQNPullReg.parse(conn.getSchema(), body);
        }
    }

    /**
     * Subscribes a client to the registration and returns the raw response text, which
     * registerQuery passes to the listener as its subscriber info.
     */
    private static String subscribeQuery(Connection conn, ScheduledQueryListener.CQNPullReg reg) throws SQLException {
        try (final CallableStatement stmt = conn.prepareCall(SUBSCRIBE_CQN)) {
            stmt.setInt(1, reg.getRegId());
            stmt.registerOutParameter(2, Types.NUMERIC);
            stmt.registerOutParameter(3, Types.CHAR);
            stmt.execute();
            int status = stmt.getInt(2);
            String body = stmt.getString(3);
            if (status != 0) {
                throw new SQLException(body);
            }
            return body;
        }
    }

    /**
     * Binds: 1 query text, 2 status out, 3 response JSON out.
     */
    static private final String REGISTER_CQN =
            new StringBuilder()
                    .append(" DECLARE \n")
                    .append("   status  NUMBER; \n")
                    .append("   l_resp  JSON_OBJECT_T; \n")
                    .append("   l_project  VARCHAR2(100); \n")
                    .append(" BEGIN \n")
                    .append("    SELECT project_id into l_project FROM \n")
                    .append("table(BAASSYS.DBMS_BAAS.list_projects) where role = 'OWNER';\n")
                    .append("   BAASSYS.DBMS_BAAS.GET_CQN_REGISTRATION \n")
                    .append("   ( \n")
                    .append("     PROJECT_ID => l_project,\n")
                    .append("     CUSTOM         => ? ,  \n")
                    .append("     P_RESPONSE     => l_resp, \n")
                    .append("     STATUS         => status \n")
                    .append("   ); \n")
                    .append("   ? := status; \n")
                    .append("   ? := l_resp.stringify; \n")
                    .append(" END; ")
                    .toString();

    /**
     * Binds: 1 registration id, 2 status out, 3 response JSON out.
     */
    static private final String SUBSCRIBE_CQN =
            new StringBuilder()
                    .append(" DECLARE \n")
                    .append("   status  NUMBER; \n")
                    .append("   l_resp  JSON_OBJECT_T; \n")
                    .append("   l_project  VARCHAR2(100); \n")
                    .append(" BEGIN \n")
                    .append("    SELECT project_id into l_project FROM \n")
                    .append("table(BAASSYS.DBMS_BAAS.list_projects) where role = 'OWNER';\n")
                    .append("   BAASSYS.DBMS_BAAS.CQN_CLIENT_REGISTER \n")
                    .append("   ( \n")
                    .append("     PROJECT_ID => l_project,\n")
                    .append("     regid          => ? ,  \n")
                    .append("     P_RESPONSE     => l_resp, \n")
                    .append("     STATUS         => status \n")
                    .append("   ); \n")
                    .append("   ? := status; \n")
                    .append("   ? := l_resp.stringify; \n")
                    .append(" END; ")
                    .toString();

    /**
     * Positional arguments are project, registration id, subscriber id, response, status; binds 1
     * and 2 are the ids, 3 and 4 the outputs.
     */
    static private final String UNSUBSCRIBE_CQN =
            new StringBuilder()
                    .append(" DECLARE \n")
                    .append("   status  NUMBER; \n")
                    .append("   l_resp  JSON_OBJECT_T; \n")
                    .append("   l_project  VARCHAR2(100); \n")
                    .append(" BEGIN \n")
                    .append("    SELECT project_id into l_project FROM \n")
                    .append("table(BAASSYS.DBMS_BAAS.list_projects) where role = 'OWNER';\n")
                    .append("   BAASSYS.DBMS_BAAS.CQN_CLIENT_DEREGISTER \n")
                    .append("   ( \n")
                    .append("     l_project, \n")
                    .append("     ? , ? , \n")
                    .append("     l_resp, \n")
                    .append("     status \n")
                    .append("   ); \n")
                    .append("   ? := status; \n")
                    .append("   ? := l_resp.stringify; \n")
                    .append(" END; ")
                    .toString();
}
