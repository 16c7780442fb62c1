/*
 * Resolves each request to a tenant mapping or a node mapping and hands it on. Lookup stops at the
 * first hit in this order: node-only servlet mapping, tenant mapping with false, general node
 * mapping, tenant mapping with true. The tracing span and URL_MAPPING timer are both closed before
 * dispatch, so neither covers downstream handling. A request matching nothing fails with
 * TenantMappingNotFoundException.
 */
package oracle.dbtools.url.mapping.tenant;

import io.opentelemetry.api.trace.Span;
import io.opentelemetry.context.Scope;

import jakarta.inject.Inject;

import java.io.IOException;
import java.util.Optional;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.identifiers.TenantIdentifier;
import oracle.dbtools.common.logging.RequestLogContext;
import oracle.dbtools.common.timing.ExecutionTimers;
import oracle.dbtools.common.timing.ExecutionTiming;
import oracle.dbtools.common.timing.TimingPoints;
import oracle.dbtools.common.tracing.OrdsTracer;
import oracle.dbtools.http.errors.RequestTracingContext;
import oracle.dbtools.http.filters.HttpFilter;
import oracle.dbtools.http.servlet.ServletRequests;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.url.mapping.URLMapping;
import oracle.dbtools.url.mapping.node.NodeURLMapper;

/**
 * Performs tenant mapping for requests.
 */
@Priority(ring = 1, value = 2147483646)
@Provides
public class TenantMappingFilter extends HttpFilter implements Filter {
    /**
     * Stale tenant mappings are refreshed through mappings.refresh.
     */
    private final TenantMappingDispatcher<TenantMapping> dispatcher;
    private final TenantMappings mappings;
    /**
     * May be null; every use is guarded, and without it only tenant mappings can match.
     */
    private final NodeURLMapper node;

    @Inject
    public TenantMappingFilter(Log log, NodeURLMapper node, TenantMappings mappings) {
        this.node = node;
        this.mappings = mappings;
        this.dispatcher = new TenantMappingDispatcher<>(log, mappings::refresh);
    }

    @Override
    protected void doFilter(HttpServletRequest request,
            HttpServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        // Derived before the timer and span start, so failures here are neither converted nor
        // traced; the same id names the request in the not-found error.
        TenantMappingIdentifier id = tenantMappingIdentifier(request);
        Optional<TenantMapping> mapping = Optional.empty();
        Optional<URLMapping> nodeMapping = Optional.empty();
        ExecutionTiming timing = timing(request);
        Span span = OrdsTracer.tracer().spanBuilder("url-mapping").startSpan();
        try (Scope scope = span.makeCurrent()) {
            // Node-only servlets are checked before any tenant lookup, so their paths do not
            // depend on tenant mapping.
            nodeMapping = Optional.ofNullable(node == null ? null : node.mapNodeOnly(request));
            if (!nodeMapping.isPresent()) {
                mapping = mappings.mapping(id, false);
                if (!mapping.isPresent()) {
                    nodeMapping = Optional.ofNullable(node == null ? null : node.map(request));
                    if (!nodeMapping.isPresent()) {
                        mapping = mappings.mapping(id, true);
                    }
                }
            }
        } catch (IOException e) {
            OrdsTracer.recordSpanError(span, e);
            // Loader errors flagged as remote server errors are reported separately; other I/O
            // failures become TenantMappingUnavailableException.
            if (e instanceof TenantMapping.Loader.ExceptionTrait
                    && ((TenantMapping.Loader.ExceptionTrait) e).isRemoteServerError()) {
                throw RemoteTenantMappingException.from(e);
            } else {
                throw TenantMappingUnavailableException.from(e);
            }
        } catch (Throwable t) {
            OrdsTracer.recordSpanError(span, t);
            throw t;
        } finally {
            // Ending the span and stopping the timer in finally closes both even when lookup
            // throws.
            span.end();
            timing.stop();
        }
        if (mapping.isPresent()) {
            var tenantMapping = mapping.get();
            // The tenant is recorded before dispatch so tracing and log context carry it during
            // downstream handling.
            injectTenantIdentifier(request, tenantMapping);
            dispatcher.dispatch(tenantMapping, request, response, chain);
        } else if (nodeMapping.isPresent()) {
            // Node mappings bypass the dispatcher, so stale-mapping refresh and replay do not
            // apply to them.
            nodeMapping.get().doFilter(request, response, chain);
        } else {
            throw new TenantMappingNotFoundException(id.toString());
        }
    }

    private void injectTenantIdentifier(HttpServletRequest request, TenantMapping mapping) {
        Optional<TenantIdentifier> tenant = mapping.tenant();
        // Mappings without a tenant leave the tracing context and log attribute untouched.
        if (tenant.isPresent()) {
            ServletRequests.getInstance().services(request)
                    .acquire(RequestTracingContext.class)
                    .tenant(tenant.get());
            RequestLogContext.setAttribute("tenant", tenant.get().toString());
        }
    }

    private TenantMappingIdentifier tenantMappingIdentifier(HttpServletRequest request) {
        // Reuses an identifier already stored on the request by TenantRequestConcurrencyFilter;
        // otherwise derives one and stores it so later lookups agree.
        TenantMappingIdentifier id = TenantRequestConcurrencyFilter.identifier(request);
        if (id != null) {
            return id;
        }
        TenantMappingIdentifier derived = mappings.id(request);
        TenantRequestConcurrencyFilter.identify(request, derived);
        return derived;
    }

    private ExecutionTiming timing(HttpServletRequest request) {
        // Starts the URL_MAPPING timer from the request's ExecutionTimers; the caller must stop
        // it.
        return ServletRequests.getInstance()
                .services(request)
                .acquire(ExecutionTimers.class)
                .timer(TimingPoints.URL_MAPPING)
                .start();
    }
}
