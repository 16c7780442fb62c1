/*
 * Injectable, application-scoped helper that reads a whole input stream as UTF-8 text and copies
 * one stream into another.
 */
package oracle.dbtools.plugin.api.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Reads and copies streams.
 */
@Provides
@ApplicationScoped
public class IOStreams {
    /** The rest of the stream as UTF-8 text; the stream is left open. */
    public String asString(InputStream in) throws IOException {
        // Everything is read into memory first, so the whole remainder must fit in one array.
        // Malformed UTF-8 bytes become replacement characters rather than an error.
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Copies the rest of the stream to the output; neither is closed. The number of bytes copied. */
    public long copy(InputStream in, OutputStream out) throws IOException {
        return in.transferTo(out);
    }
}
