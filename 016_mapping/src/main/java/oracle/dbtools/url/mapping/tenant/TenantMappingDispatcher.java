/*
 * Runs a request through a resolved tenant mapping and refreshes the mapping through the supplied
 * function when it fails with a stale configuration. A non-replayable pool failure only triggers
 * the refresh and is rethrown; other stale failures are replayed once through a refreshed mapping
 * that differs from the old one. Remaining runtime errors are rethrown unchanged.
 */
package oracle.dbtools.url.mapping.tenant;

import java.io.IOException;
import java.util.Optional;
import java.util.function.BiFunction;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.errors.ServiceUnavailableError;
import oracle.dbtools.common.jdbc.ConnectionPoolException;
import oracle.dbtools.common.jdbc.ConnectionPoolExceptions;
import oracle.dbtools.http.errors.NonReplayableRequestFailure;
import oracle.dbtools.plugin.api.logging.Log;

public class TenantMappingDispatcher<V extends TenantMapping> {
    private final Log log;

    /**
     * Given the request and the failing mapping, returns a replacement mapping or empty.
     */
    private final BiFunction<HttpServletRequest, V, Optional<V>> refresh;

    public TenantMappingDispatcher(Log log,
            BiFunction<HttpServletRequest, V, Optional<V>> refresh) {
        this.log = log;
        this.refresh = refresh;
    }

    public final void dispatch(V mapping, HttpServletRequest request,
            HttpServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        log.fine("Mapped request to: " + mapping);
        // A null mapping passes the request straight down the chain; the log line above still runs
        // and prints null.
        if (mapping == null) {
            chain.doFilter(request, response);
        } else {
            try {
                mapping.doFilter(request, response, chain);
            } catch (RuntimeException e) {
                // The request cannot be replayed here, so the refresh only serves later requests
                // and its result is ignored; the original error always propagates.
                if (e instanceof NonReplayableRequestFailure
                        && e.getCause() instanceof ConnectionPoolException) {
                    ConnectionPoolException cause = (ConnectionPoolException) e
                            .getCause();
                    try {
                        if (mapping.isStale(cause) ||
                                isStaleTemplatePool(cause, mapping)) {
                            refresh.apply(request, mapping);
                        }
                    } catch (RuntimeException refreshFailure) {
                        // Throwable.addSuppressed rejects self-suppression with
                        // IllegalArgumentException, so a refresh failure that is e itself is
                        // skipped.
                        if (refreshFailure != e) {
                            e.addSuppressed(refreshFailure);
                        }
                    }
                    // Because this branch always throws, the following if is reached only for
                    // other exceptions and acts as an else.
                    throw e;
                } if (mapping.isStale(e)
                        || isStaleTemplatePool(e, mapping)) {
                    log.fine("Mapping: " + mapping + " is stale");
                    Optional<V> refreshed = refresh.apply(
                            request, mapping);
                    // Only a present mapping that differs from the current one is used; an empty
                    // or equal result rethrows the original error.
                    if (refreshed.isPresent()
                            && !mapping.equals(refreshed.get())) {
                        V refreshedMapping = refreshed.get();
                        log.fine("Refreshed mapping: " + mapping + " to: "
                                + refreshedMapping);
                        // Don't log the error as the error has been replayed!
                        log.fine(e.getMessage());
                        // A second failure from the refreshed mapping propagates without another
                        // refresh.
                        refreshed.get().doFilter(request, response,
                                chain);
                    } else {
                        log.fine("Failed to refresh tenant mapping: "
                                + mapping);
                        throw e;
                    }
                } else {
                    // Only causes below e are checked, so e itself being a NullPointerException
                    // does not trigger the warning.
                    if (isNullPointerException(e)) {
                        log.warning("The mapping: " + mapping
                                + " , is in an invalid state and could not recover.");
                    }
                    throw e;
                }
            }
        }
    }

    private boolean isStaleTemplatePool(RuntimeException error, V mapping) {
        // True only for a ConnectionPoolException reporting CONFIGURATION_IS_TEMPLATE whose cause,
        // classified into a ServiceUnavailableError, may have stale metadata.
        boolean isTemplatePool = error instanceof ConnectionPoolException
                && ((ConnectionPoolException) error)
                .error() == ServiceUnavailableError.CONFIGURATION_IS_TEMPLATE;
        if (isTemplatePool) {
            ServiceUnavailableError cause = ConnectionPoolExceptions.error(null, error.getCause(), null);
            return cause.mayHaveStaleMetadata();
        }
        return false;
    }

    // check for a NPE whilst following the cause of the exception stack. Avoids typed exceptions having to be added
    private boolean isNullPointerException(Throwable throwable) {
        if(throwable == null){
            return false;
        }
        // Recurses down the cause chain and ends false once a null cause is reached.
        return throwable.getCause() instanceof NullPointerException ? true : isNullPointerException(throwable.getCause());
    }
}
