/*
 * Moves data between streams, readers and strings, encoding and decoding bytes as UTF-8.
 */
package oracle.dbtools.common.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Copies streams to and from text, in UTF-8.
 */
public final class StreamCopy {
    private StreamCopy() {
    }

    /**
     * The rest of the stream as text.
     */
    public static String string(InputStream in) throws IOException {
        // Reads to the end of the stream without closing it, and invalid UTF-8 sequences are
        // replaced rather than rejected.
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    /**
     * The rest of the reader's text.
     */
    public static String string(java.io.Reader in) throws IOException {
        java.io.StringWriter text = new java.io.StringWriter();
        // Copies everything left in the reader into memory, and the reader stays open.
        in.transferTo(text);
        return text.toString();
    }

    /** Copies the rest of the stream to the output; neither is closed. The number of bytes copied. */
    public static long drain(InputStream in, java.io.OutputStream out) throws IOException {
        return in.transferTo(out);
    }

    public static InputStream toInputStream(String text) {
        // Each call gives a new stream over the text's UTF-8 bytes, readable from the start.
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }
}
