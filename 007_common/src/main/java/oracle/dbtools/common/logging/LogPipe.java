/*
 * Wraps a java.util.logging logger of the given name as a plugin Log, and builds LogMessage
 * builders before it logs them.
 */
package oracle.dbtools.common.logging;

import java.util.logging.Logger;

import oracle.dbtools.plugin.api.logging.Log;

/**
 * A log that also takes {@link LogMessage}s.
 */
public class LogPipe extends Log {
    public LogPipe(String name) {
        super(Logger.getLogger(name));
    }

    public void log(LogMessage.Builder message) {
        log(message.build());
    }
}
