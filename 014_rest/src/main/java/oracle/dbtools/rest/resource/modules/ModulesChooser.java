/*
 * Decides during dispatch whether a REST module serves a request by asking the
 * ResourceModuleLoader for a resource. A resource found is stored under RESOURCE for the
 * dispatcher delegate that serves the request later, and the request is scored 0. The lookup is
 * timed under the CHOOSE timing point.
 */
package oracle.dbtools.rest.resource.modules;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.errors.ServiceUnavailableError;
import oracle.dbtools.common.jdbc.ConnectionPoolException;
import oracle.dbtools.common.timing.ExecutionTimers;
import oracle.dbtools.common.timing.ExecutionTiming;
import oracle.dbtools.common.timing.TimingPoint;
import oracle.dbtools.dispatch.DispatchScore;
import oracle.dbtools.http.errors.ServiceUnavailableException;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Tells whether a REST module serves a request, and keeps the module's resource in the request for
 * {@link ModulesDispatcherDelegate}. Where the modules cannot be read (no pool, no metadata), no
 * module serves the request; a pool that is configured but cannot give a connection answers 503.
 */
public class ModulesChooser {
    static final String RESOURCE = ModulesChooser.class.getName() + ".resource";
    private static final TimingPoint CHOOSE = new TimingPoint(TimingPoint.FINE_TIMING, "Choose REST module");

    private final Log log;
    private final ExecutionTimers timers;
    private final ResourceModuleLoader loader;

    public ModulesChooser(Log log, ExecutionTimers timers, ResourceModuleLoader loader) {
        this.log = log;
        this.timers = timers;
        this.loader = loader;
    }

    public DispatchScore canDispatch(ServletRequest request) {
        // Only HTTP requests can be loaded, since the loader takes an HttpServletRequest.
        if (!(request instanceof HttpServletRequest)) {
            return DispatchScore.CANNOT_DISPATCH;
        }
        ExecutionTiming timing = timers.timer(CHOOSE).start();
        try {
            ResourceModuleLoader.Resource resource = loader.load((HttpServletRequest) request);
            if (resource == null) {
                return DispatchScore.CANNOT_DISPATCH;
            }
            request.setAttribute(RESOURCE, resource);
            return new DispatchScore(0);
        } catch (RuntimeException e) {
            // Only a ConnectionPoolException with an error other than POOL_NOT_FOUND escapes, as
            // ServiceUnavailableException; POOL_NOT_FOUND and every other runtime failure are
            // logged at fine level and treated as no match.
            if (e instanceof ConnectionPoolException && ((ConnectionPoolException) e).error() != ServiceUnavailableError.POOL_NOT_FOUND) {
                throw new ServiceUnavailableException(e);
            }
            log.fine(e);
            return DispatchScore.CANNOT_DISPATCH;
        } finally {
            // Stopped in finally so the timer closes on every return and throw.
            timing.stop();
        }
    }
}
