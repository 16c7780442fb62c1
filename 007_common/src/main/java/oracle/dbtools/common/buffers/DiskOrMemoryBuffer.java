/*
 * Starts in memory and switches once to a temporary file, at the first write that would cross the
 * limit.
 */
package oracle.dbtools.common.buffers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Keeps the content in memory until it grows past Buffers.BUFFER_SIZE bytes, then moves it to a
 * temporary file.
 */
class DiskOrMemoryBuffer implements StreamBuffer {
    private final MemoryBuffer memory = new MemoryBuffer();
    private DiskBuffer disk;

    @Override
    public OutputStream open() {
        final ByteArrayOutputStream ram = memory.open();
        return new OutputStream() {
            private OutputStream target = ram;

            @Override
            public void write(int b) throws IOException {
                // Single bytes go through the array path so the size check applies to them too.
                write(new byte[] { (byte) b }, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                // The check uses the size after the write, so a write that ends exactly at the
                // limit stays in memory and the next byte moves everything. Once disk is set, no
                // further check runs.
                if (disk == null && ram.size() + len > Buffers.BUFFER_SIZE) {
                    disk = new DiskBuffer();
                    target = disk.open();
                    // The memory content is copied before the new bytes, so the file keeps the
                    // original order, and memory is then cleared.
                    ram.writeTo(target);
                    ram.reset();
                }
                target.write(b, off, len);
            }

            @Override
            public void close() throws IOException {
                target.close();
            }
        };
    }

    @Override
    public BufferHandle acquire() {
        // Reads from wherever the content ended up.
        return disk == null ? memory.acquire() : disk.acquire();
    }
}
