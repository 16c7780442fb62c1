/*
 * Sends the messages of the commandlinelog logger to the user. The constructor removes that
 * logger's own handlers, stops it from passing records to its parents' handlers, and installs one
 * handler that prints each message at INFO or above: WARNING and higher to the error stream, the
 * rest to the output. info prints straight to the output, without going through the logger or its
 * level check.
 */
package oracle.dbtools.cmdline;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import oracle.dbtools.entrypoint.SystemState;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * What a command tells its user as it goes: the messages of the {@code commandlinelog} log, at
 * INFO and above, are printed as plain lines on the command's output. Warnings and errors go to
 * its error output.
 */
@Provides
public final class CommandLineLog {
    /** The name of the log whose messages the user sees. */
    public static final String NAME = "commandlinelog";

    private final SystemState system;

    CommandLineLog(SystemState system) {
        this.system = system;
        // Each construction replaces the handlers, so only the newest instance's streams print,
        // and no message is printed twice.
        Logger logger = Logger.getLogger(NAME);
        for (Handler handler : logger.getHandlers()) {
            logger.removeHandler(handler);
        }
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                // getMessage gives the raw message, so {0}-style parameters are printed as
                // written, not filled in.
                if (record.getLevel().intValue() >= Level.INFO.intValue()) {
                    (record.getLevel().intValue() >= Level.WARNING.intValue() ? system.err() : system.out())
                            .println(record.getMessage());
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
    }

    /**
     * Tells the user something.
     */
    public void info(Object message) {
        system.out().println(message);
    }
}
