/*
 * Thin wrapper that pairs a java.util.logging Logger with level shortcuts. Every shortcut goes
 * through log(Level, Object), which skips work below the logger's level and turns the message into
 * a LogRecord. It then hands the record to log(LogRecord), which stamps the logger's name on it
 * before publishing.
 */
package oracle.dbtools.plugin.api.logging;

import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * The program's log, over java.util.logging. A message may be text, a translatable message or a
 * throwable.
 */
public class Log {
    public static final Level SEVERE = Level.SEVERE;
    public static final Level WARNING = Level.WARNING;
    public static final Level INFO = Level.INFO;
    public static final Level FINE = Level.FINE;
    public static final Level FINER = Level.FINER;
    public static final Level FINEST = Level.FINEST;

    private final Logger logger;

    protected Log(Logger logger) {
        this.logger = logger;
    }

    public static Log get(Class<?> type) {
        return named(type.getName());
    }

    public static Log named(String name) {
        return new Log(Logger.getLogger(name));
    }

    public boolean isLoggable(Level level) {
        return logger.isLoggable(level);
    }

    public void severe(Object message) {
        log(SEVERE, message);
    }

    public void warning(Object message) {
        log(WARNING, message);
    }

    public void info(Object message) {
        log(INFO, message);
    }

    public void fine(Object message) {
        log(FINE, message);
    }

    public void finer(Object message) {
        log(FINER, message);
    }

    public void finest(Object message) {
        log(FINEST, message);
    }

    public void log(Level level, Object message) {
        if (!logger.isLoggable(level)) {
            return;
        }
        LogRecord record;
        if (message instanceof Throwable) {
            Throwable t = (Throwable) message;
            // A throwable without a message is logged by its toString, so the text shows its class
            // rather than null. The throwable itself rides along on the record.
            record = new LogRecord(level, String.valueOf(t.getMessage() == null ? t : t.getMessage()));
            record.setThrown(t);
        } else {
            record = new LogRecord(level, String.valueOf(message));
        }
        log(record);
    }

    public void log(LogRecord record) {
        // The source class is set to the logger name and the source method is cleared. This stops
        // java.util.logging from inferring the caller, which would otherwise be this wrapper
        // class.
        record.setLoggerName(logger.getName());
        record.setSourceClassName(logger.getName());
        record.setSourceMethodName(null);
        logger.log(record);
    }
}
