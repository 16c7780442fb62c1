/*
 * Builds a log record for a failed request from optional parts gathered on a builder. severe()
 * starts a builder at SEVERE, and the setters fill in whichever parts are known. build() joins the
 * parts that are present into one message line, puts the throwable's text on a second line, and
 * attaches the throwable to the record.
 */
package oracle.dbtools.common.logging;

import java.util.logging.Level;
import java.util.logging.LogRecord;

import oracle.dbtools.common.identifiers.TenantIdentifier;
import oracle.dbtools.http.errors.RequestTracingContext;

/**
 * A log record about a request: its method, host and path, its tenant and execution context id,
 * and what it threw.
 */
public final class LogMessage extends LogRecord {
    private static final long serialVersionUID = 1L;

    private LogMessage(Level level, String message) {
        super(level, message);
    }

    public static Builder severe() {
        return new Builder(Level.SEVERE);
    }

    public static final class Builder {
        private Level level;
        private RequestTracingContext request;
        private String ecid;
        private TenantIdentifier tenant;
        private Throwable thrown;

        private Builder(Level level) {
            this.level = level;
        }

        public Builder level(Level level) {
            this.level = level;
            return this;
        }

        public Builder request(RequestTracingContext request) {
            this.request = request;
            return this;
        }

        public Builder ecid(String ecid) {
            this.ecid = ecid;
            return this;
        }

        public Builder tenant(TenantIdentifier tenant) {
            this.tenant = tenant;
            return this;
        }

        public Builder thrown(Throwable thrown) {
            this.thrown = thrown;
            return this;
        }

        public LogMessage build() {
            StringBuilder text = new StringBuilder();
            // Each part is added only when it was set, so a builder given nothing produces a
            // record with an empty message.
            if (request != null) {
                // Example: method GET, host h and path /p give "GET h /p"; the tenant and ecid
                // that follow each begin with a space.
                text.append(request.method()).append(' ').append(request.host()).append(' ').append(request.safePath());
            }
            if (tenant != null) {
                text.append(" tenant: ").append(tenant);
            }
            if (ecid != null) {
                text.append(" ecid: ").append(ecid);
            }
            if (thrown != null) {
                // An exception without a message is shown by its class name, so the second line
                // never reads null.
                text.append('\n').append(thrown.getMessage() == null ? thrown.getClass().getName() : thrown.getMessage());
            }
            LogMessage message = new LogMessage(level, text.toString());
            // The throwable is attached to the record as well as being summarised in the text.
            message.setThrown(thrown);
            return message;
        }
    }
}
