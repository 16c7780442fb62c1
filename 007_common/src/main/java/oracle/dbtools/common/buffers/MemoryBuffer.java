/*
 * Keeps written bytes in memory and hands out handles that read snapshots of them.
 */
package oracle.dbtools.common.buffers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Keeps the content in memory.
 */
class MemoryBuffer implements StreamBuffer {
    private ByteArrayOutputStream bytes;

    @Override
    public ByteArrayOutputStream open() {
        bytes = new ByteArrayOutputStream();
        return bytes;
    }

    @Override
    public BufferHandle acquire() {
        if (bytes == null) {
            throw new IllegalStateException("buffer not opened");
        }
        // The handle keeps the array from the last open, so a later open starts a new array
        // without affecting it.
        final ByteArrayOutputStream content = bytes;
        return new BufferHandle() {
            public InputStream getStream() {
                // Each call copies the current bytes, so a stream sees the content as it was when
                // the stream was made.
                return new ByteArrayInputStream(content.toByteArray());
            }

            // There is nothing to release here.
            public void close() {
            }
        };
    }
}
