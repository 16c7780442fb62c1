/*
 * Lets any failure carry a ServiceUnavailableError, which ConnectionPoolExceptions.error reads
 * when it classifies failures.
 */
package oracle.dbtools.common.errors;

/**
 * A failure that says why a database service cannot serve a request.
 */
public interface ServiceUnavailableTrait {
    ServiceUnavailableError error();
}
