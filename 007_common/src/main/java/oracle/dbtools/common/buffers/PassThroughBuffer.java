/*
 * Wraps an input stream as a buffer handle without copying it: getStream returns the same stream
 * every time, so all readers share one read position, and close closes it.
 */
package oracle.dbtools.common.buffers;

import java.io.IOException;
import java.io.InputStream;

/**
 * Hands on the stream itself without copying it, so it can be read only once.
 */
class PassThroughBuffer implements BufferHandle {
    private final InputStream stream;

    PassThroughBuffer(InputStream stream) {
        this.stream = stream;
    }

    @Override
    public InputStream getStream() {
        return stream;
    }

    @Override
    public void close() throws IOException {
        stream.close();
    }
}
