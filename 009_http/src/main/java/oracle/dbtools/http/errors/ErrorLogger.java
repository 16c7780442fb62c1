package oracle.dbtools.http.errors;

import java.sql.SQLException;
import java.util.logging.Level;

import oracle.dbtools.common.errors.SQLExceptions;
import oracle.dbtools.common.errors.ServiceUnavailableError;
import oracle.dbtools.common.errors.ServiceUnavailableTrait;
import oracle.dbtools.common.jdbc.ConnectionPoolException;
import oracle.dbtools.common.logging.LogMessage;
import oracle.dbtools.common.logging.LogPipe;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * An error logger
 */
public class ErrorLogger {
    
    /**
     * Creates an error logger
     * 
     * @param log The log to delegate to
     */
    public ErrorLogger(LogPipe log) {
        this.log = log;
    }
    
    /**
     * The log used by the logger 
     * 
     * @return A log
     */
    public Log log() {
        return log;
    }
    
    /**
     * Logs an error 
     * 
     * @param tracingContext The request context that caused the error
     * @param t              The error to log
     */
    public void log(RequestTracingContext tracingContext, Throwable t) {
        // Map first, so the max-sessions check and the logged throwable both use the mapped form,
        // not the raw one.
        Throwable error = ERROR_MAPPER.mapError(t);
        LogMessage.Builder lr = LogMessage.severe()
                                    .request(tracingContext)
                                    .ecid(tracingContext.ecid())
                                    .thrown(error);
        tracingContext.tenant().ifPresent(lr::tenant);
        // Only a max-sessions condition is downgraded from SEVERE to WARNING; every other error
        // stays SEVERE.
        if(isMaxSessionsExceeded(error)) lr.level(Level.WARNING);
        log.log(lr);
    }
    
    /**
     * Determine if the provided exception is caused by sessions being maxed 
     * 
     * @param t The non-null throwable to check 
     * @return {@code true} if a non-null throwable is max sessions exceeded, 
     *         {@code false} otherwise
     */
    private boolean isMaxSessionsExceeded(Throwable t) {
        // Unwraps a non-replayable failure whose cause is a pool exception, maps that cause, and
        // checks the result again.
        if(t instanceof NonReplayableRequestFailure  && t.getCause() instanceof ConnectionPoolException)
            return isMaxSessionsExceeded(ERROR_MAPPER.mapError(t.getCause()));
        if(t instanceof ServiceUnavailableException) {
            ServiceUnavailableException e = (ServiceUnavailableException)t;
            Throwable cause = e.getCause();
            if(cause instanceof ConnectionPoolException) {
                ConnectionPoolException cpe = (ConnectionPoolException)cause;
                // Other pool error kinds fall through and end at false.
                if(cpe.error() == ServiceUnavailableError.MAX_SESSIONS_EXCEEDED) 
                    return true;
            }
            else if(cause instanceof SQLException) {
                SQLException se = (SQLException)cause;
                int errorCode = SQLExceptions.getErrorCode(se);
                // A SQL cause matches by vendor error code against MAX_SESSIONS_EXCEEDED, not by
                // error enum.
                return MAX_SESSIONS_EXCEEDED == errorCode;
            }
        }
        else if(t instanceof ConnectionPoolException) {
            ConnectionPoolException cpe = (ConnectionPoolException) t;
            if(cpe.error() == ServiceUnavailableError.MAX_SESSIONS_EXCEEDED) 
                return true;
        }
        else if(t instanceof TooManyRequestsException) {
            Throwable cause = t.getCause();
            // Only the direct cause is examined, not the deeper chain.
            if(cause instanceof ServiceUnavailableTrait) {
                ServiceUnavailableTrait su = (ServiceUnavailableTrait)cause;
                if(su.error() == ServiceUnavailableError.MAX_SESSIONS_EXCEEDED) 
                    return true; 
            }
        }
        // Any other type, or null (instanceof is false for null), counts as not max sessions.
        return false;
    }
    
    /**
     * Retrieves the status code for an error 
     * 
     * @param t The non-null error 
     * 
     * @return The HTTP status code 
     */
    private int statusCode(Throwable t) {
        if(t instanceof ServletResponseException) {
            ServletResponseException e = (ServletResponseException)t;
            // Any throwable that is not a ServletResponseException reports 500.
            return e.statusCode();
        }
        else return 500;
    }
    
    
    /**
     * Generates a status message for a logged error
     * 
     * @param tracingContext The request context that caused the error
     * @param t              The non-null error
     * 
     * @return The status message
     */
    private String statusMessage(RequestTracingContext tracingContext, Throwable t) {
        // Use the class name when there is no message, so the text never reads "null".
        String message = t.getMessage() == null? t.getClass().getName() : t.getMessage();
        String host    = tracingContext.host();
        // The capacity is only a starting size; the builder grows as needed for the method and
        // path.
        StringBuilder output = new StringBuilder(message.length() + host.length() + 8);
        String method = tracingContext.method();
        // Keep at most 8 characters of the method; a 10-character method loses its last 2.
        output.append(method.substring(0, Math.min(method.length(), 8)));
        output.append(' ');
        output.append(host);
        output.append(' ');
        String path = tracingContext.safePath();
        output.append(path);
        int statusCode = statusCode(t);
        output.append(' ');
        output.append(statusCode);
        output.append("\n");
        output.append(message);
        return output.toString();
    }
    
    /** The log used by the error logger */
    private final LogPipe log;

    /** The error mapper to use **/
    private static final ServletResponseExceptionMapper ERROR_MAPPER = new ServletResponseExceptionMapper();
    
    /** The error code for MAX_SESSIONS_EXCEEDED */
    private static final int MAX_SESSIONS_EXCEEDED = 18;

}
