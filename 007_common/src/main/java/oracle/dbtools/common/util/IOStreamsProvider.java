/*
 * A single shared instance reads streams and readers into bytes or text, and wraps bytes as a
 * stream.
 */
package oracle.dbtools.common.util;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads and makes streams.
 */
public final class IOStreamsProvider {
    /**
     * The class keeps no state, so one instance serves every caller.
     */
    private static final IOStreamsProvider INSTANCE = new IOStreamsProvider();

    private IOStreamsProvider() {
    }

    public static IOStreamsProvider getInstance() {
        return INSTANCE;
    }

    /** The rest of the stream's bytes; the stream is left open. */
    public byte[] asByteArray(InputStream in) throws IOException {
        return in.readAllBytes();
    }

    /** The rest of the reader's lines, each ended by a line feed but the last. */
    public String asStringReadByLine(BufferedReader reader) throws IOException {
        // lines() strips each terminator, so CR LF and LF both become LF and the final terminator
        // is dropped: a CR LF b LF gives a LF b, and an empty reader gives an empty string.
        return String.join("\n", reader.lines().toList());
    }

    public InputStream asInputStream(byte[] bytes) {
        return new ByteArrayInputStream(bytes);
    }
}
