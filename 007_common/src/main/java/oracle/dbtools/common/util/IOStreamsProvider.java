package oracle.dbtools.common.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads and makes streams.
 */
public final class IOStreamsProvider {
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

    public InputStream asInputStream(byte[] bytes) {
        return new ByteArrayInputStream(bytes);
    }
}
