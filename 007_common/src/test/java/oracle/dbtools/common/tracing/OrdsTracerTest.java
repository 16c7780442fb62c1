/*
 * Registers a global OpenTelemetry SDK that exports finished spans into memory, then starts a span
 * from OrdsTracer, records an exception on it and ends it. The one exported span must carry the
 * name sql-exec and an ERROR status with an exception event. Its instrumentation scope version
 * must equal the product version, which must contain no $ character.
 */
package oracle.dbtools.common.tracing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;

import org.junit.jupiter.api.Test;

import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.StatusCode;
import io.opentelemetry.sdk.OpenTelemetrySdk;
import io.opentelemetry.sdk.testing.exporter.InMemorySpanExporter;
import io.opentelemetry.sdk.trace.SdkTracerProvider;
import io.opentelemetry.sdk.trace.data.SpanData;
import io.opentelemetry.sdk.trace.export.SimpleSpanProcessor;
import oracle.dbtools.common.version.Version;

class OrdsTracerTest {

    @Test
    void tracesWorkWithTheVersionAndRecordsAnError() {
        InMemorySpanExporter exporter = InMemorySpanExporter.create();
        // buildAndRegisterGlobal sets the process-wide instance that OrdsTracer.tracer() is
        // expected to use. SimpleSpanProcessor exports each span as soon as it ends, so no flush
        // is needed before reading.
        OpenTelemetrySdk.builder()
                .setTracerProvider(SdkTracerProvider.builder().addSpanProcessor(SimpleSpanProcessor.create(exporter)).build())
                .buildAndRegisterGlobal();

        Span span = OrdsTracer.tracer().spanBuilder(OrdsTracer.SPAN_SQL_EXEC).startSpan();
        OrdsTracer.recordSpanError(span, new IllegalStateException("boom"));
        span.end();

        List<SpanData> spans = exporter.getFinishedSpanItems();
        assertEquals(1, spans.size());
        SpanData data = spans.get(0);
        assertEquals("sql-exec", data.getName());
        assertEquals(Version.INSTANCE.getVersion(), data.getInstrumentationScopeInfo().getVersion());
        assertFalse(Version.INSTANCE.getVersion().contains("$"));
        assertEquals(StatusCode.ERROR, data.getStatus().getStatusCode());
        assertEquals("exception", data.getEvents().get(0).getName());
    }
}
