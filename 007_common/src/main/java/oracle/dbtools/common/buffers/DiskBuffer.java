/*
 * Writes content to a new temporary file on open and hands out handles that read it back.
 */
package oracle.dbtools.common.buffers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

/**
 * Keeps the content in a temporary file, deleted when the handle is closed.
 */
class DiskBuffer implements StreamBuffer {
    private File file;

    @Override
    public OutputStream open() throws IOException {
        // Each open replaces the file reference, but handles acquired earlier keep their own file.
        file = Buffers.tempFile();
        return new FileOutputStream(file);
    }

    @Override
    public BufferHandle acquire() {
        if (file == null) {
            throw new IllegalStateException("buffer not opened");
        }
        // Captured so the handle keeps reading and deleting this file even if the buffer is opened
        // again.
        final File content = file;
        return new BufferHandle() {
            public InputStream getStream() throws IOException {
                // Each call opens a new stream from the file's start, which the caller must close.
                return new FileInputStream(content);
            }

            public void close() throws IOException {
                Files.deleteIfExists(content.toPath());
            }
        };
    }
}
