package oracle.dbtools.common.buffers;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

/**
 * Access to buffered content. Closing the handle disposes of the content.
 */
public interface BufferHandle extends Closeable {
    /**
     * A stream over the content; buffers hand out a new stream from the start at each call.
     */
    InputStream getStream() throws IOException;
}
