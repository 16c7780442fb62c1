/*
 * Holds the span names and attribute keys used when tracing ORDS request handling, along with one
 * shared OpenTelemetry tracer. The tracer is named "ords" and tagged with the product version. It
 * is taken from the global OpenTelemetry provider once, when the class initializes, so a provider
 * registered later is not picked up.
 */
package oracle.dbtools.common.tracing;

import io.opentelemetry.api.GlobalOpenTelemetry;
import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.StatusCode;
import io.opentelemetry.api.trace.Tracer;

import oracle.dbtools.common.version.Version;

public final class OrdsTracer {

    // Spans
    public static final String SPAN_REQUEST = "request";
    public static final String SPAN_URL_MAPPING = "url-mapping";
    public static final String SPAN_DISPATCH = "dispatch";
    public static final String SPAN_GET_CONNECTION = "get-connection";
    public static final String SPAN_WEB_REQUEST = "web-request";
    public static final String SPAN_POOL_SETUP = "pool-setup";
    public static final String SPAN_GET_SERVICES = "get-services";
    public static final String SPAN_GET_METADATA = "get-metadata";
    public static final String SPAN_SCHEMA_CHECK = "schema-check";
    public static final String SPAN_SQL_EXEC = "sql-exec";
    public static final String SPAN_GEN_RESULT = "gen-result";
    public static final String SPAN_DEEPSEC_POOL_ACQUIRE_TOKEN = "deepsec-pool-acquire-token";
    public static final String SPAN_DEEPSEC_SCHEMA_ACQUIRE_TOKEN = "deepsec-schema-acquire-token";

    // ORDS attribute keys

    public static final String ECID = "ords.ecid";
    public static final String TENANT_ID = "ords.tenantid";
    public static final String DBPOOL_ID = "ords.poolid";

    public static final String REQUEST_URI = "ords.request-uri";

    // HTTP attribute keys

    public static final String HTTP_URL = "http.url";
    public static final String HTTP_METHOD = "http.method";

    private OrdsTracer() {
    }

    public static Tracer tracer() {
        return tracer;
    }

    /**
     * Marks the span as failed and attaches the exception as an event. It does not end the span,
     * so the caller must still end it.
     */
    public static void recordSpanError(Span span, Throwable t) {
        span.setStatus(StatusCode.ERROR);
        span.recordException(t);
    }

    /**
     * Initialized after the constants above, which are all compile-time constants, so placing it
     * last has no effect on them.
     */
    private static final Tracer tracer = GlobalOpenTelemetry.getTracerProvider().get("ords", Version.INSTANCE.getVersion());

}
