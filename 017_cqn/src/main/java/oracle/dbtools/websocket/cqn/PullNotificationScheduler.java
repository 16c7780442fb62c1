/*
 * Hands out fixed-delay schedules on one executor of two daemon threads named cqn-pull. It also
 * declares the named pull settings as static fields, with defaults of one second and 100 messages.
 * Stopping a schedule is done through the returned future.
 */
package oracle.dbtools.websocket.cqn;

import static oracle.dbtools.plugin.api.conf.ConfigurationSetting.setting;

import jakarta.inject.Named;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import oracle.dbtools.plugin.api.conf.ConfigurationSetting;
import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Runs the pull tasks of the registered queries, each again and again at its rate, on daemon
 * threads shared by all listeners. Declares the pull settings.
 */
@Provides
@ApplicationScoped
class PullNotificationScheduler {
    @Named("cqn.pull.scheduler.rate")
    private static final ConfigurationSetting SCHEDULER_RATE = setting(new TimeDuration(1, TimeUnit.SECONDS));

    @Named("cqn.pull.maxMessages")
    private static final ConfigurationSetting MAX_MESSAGES = setting(100);

    /**
     * Daemon threads, so scheduled pulls never keep the JVM from exiting. At most two pull tasks
     * run at the same moment, however many listeners are scheduled.
     */
    private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(2, task -> {
        Thread thread = new Thread(task, "cqn-pull");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Runs the task every {@code rate}, the first time after one {@code rate}; a run that takes
     * longer delays the next rather than overlapping it.
     */
    ScheduledFuture<?> schedule(Runnable task, TimeDuration rate) {
        // With the one-second default, both the initial delay and the delay between runs come to
        // 1000 ms.
        long millis = rate.convertTo(TimeUnit.MILLISECONDS);
        return executor.scheduleWithFixedDelay(task, millis, millis, TimeUnit.MILLISECONDS);
    }
}
