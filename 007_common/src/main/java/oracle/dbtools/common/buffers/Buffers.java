/*
 * Copies an input stream into a staging buffer and returns a handle that owns the stored bytes, or
 * wraps a stream or handle without copying. buffer() drains the input through channels into the
 * buffer's output stream, closes the input and acquires the handle. On failure it acquires and
 * closes the handle itself, so no partly written storage is left behind. newBuffer chooses the
 * storage, and tempFile creates the files that disk storage writes to.
 */
package oracle.dbtools.common.buffers;

import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

public class Buffers {
    static final long BUFFER_SIZE = 4096L;

    public static BufferHandle buffer(InputStream stream) throws IOException {
        final StreamBuffer buf = newBuffer();
        try (OutputStream out = buf.open()) {
            drain(stream, out);
            stream.close();
            return buf.acquire();
        } catch (IOException | RuntimeException e) {
            dispose(buf);
            throw e;
        }
    }

    /**
     * Acquiring and closing releases the partly written storage; an exception here is dropped so
     * the caller sees the original failure.
     */
    private static void dispose(StreamBuffer buffer) {
        try {
            buffer.acquire().close();
        } catch (IllegalStateException | IOException ignored) {
        }
    }

    public static InputStream disposeOnCloseStream(BufferHandle handle) throws IOException {
        return new FilterInputStream(handle.getStream()) {
            // Closes the wrapped stream first, then the handle, so the stored bytes are released
            // only once the reader is done with them.
            public void close() throws IOException {
                super.close();
                handle.close();
            }
        };
    }

    public static StreamBuffer newBuffer() {
        return new DiskOrMemoryBuffer();
    }

    public static StreamBuffer newBuffer(Storage storage) {
        // Any value other than DISK, including null, gets a memory buffer.
        if (Storage.DISK == storage)
            return new DiskBuffer();
        else
            return new MemoryBuffer();
    }

    public static BufferHandle passThrough(InputStream stream) throws IOException {
        return new PassThroughBuffer(stream);
    }

    static File tempFile() throws IOException {
        // Creates an empty file in the platform's default temporary directory.
        return File.createTempFile("alfa-stage", "alfa");
    }

    private static long drain(InputStream is, OutputStream os) throws IOException {
        final ReadableByteChannel source = Channels.newChannel(is);
        final WritableByteChannel destination = Channels.newChannel(os);

        return drain(source, destination);
    }

    /**
     * the Input / Output drainer
     */
    private static long drain(ReadableByteChannel source, WritableByteChannel destination) throws IOException {
        long length = 0;
        ByteBuffer buffer = ByteBuffer.allocate(65_536);
        while (source.read(buffer) != -1) {
            buffer.flip();
            length += buffer.limit();
            destination.write(buffer);
            // compact() moves bytes that a partial write left behind to the front, so the next
            // read appends after them instead of overwriting them.
            buffer.compact();
        }
        // After end of input, bytes still held from the last partial write are written until none
        // remain.
        buffer.flip();
        while (buffer.hasRemaining()) {
            destination.write(buffer);
        }
        return length;
    }

    public enum Storage {
        DISK, RAM
    }

}
