/*
 * Callers write the content through the stream that open returns, and only then call acquire to
 * get a closeable handle for reading it back.
 */
package oracle.dbtools.common.buffers;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Storage that is filled once through open() and then read through the handle that acquire() gives.
 */
public interface StreamBuffer {
    OutputStream open() throws IOException;

    /**
     * @throws IllegalStateException when the buffer was never opened
     */
    BufferHandle acquire();
}
