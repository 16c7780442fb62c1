/*
 * Checks that Buffers keeps input of up to BUFFER_SIZE bytes in memory and writes larger input to
 * one temporary file. It also checks that the buffered bytes can be read more than once, and that
 * closing the handle removes the file.
 */
package oracle.dbtools.common.buffers;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class BuffersTest {

    /**
     * Counts the entries in the temporary directory whose names start with alfa-stage, which are
     * the files a spilled buffer leaves there.
     */
    private static int tempFiles() {
        return new File(System.getProperty("java.io.tmpdir")).list((dir, name) -> name.startsWith("alfa-stage")).length;
    }

    private static void assertReadTwice(byte[] data) throws IOException {
        int before = tempFiles();
        BufferHandle handle = Buffers.buffer(new ByteArrayInputStream(data));
        // Input of exactly BUFFER_SIZE bytes must create no file, and input one byte longer must
        // create exactly one.
        int spilled = data.length > Buffers.BUFFER_SIZE ? 1 : 0;
        assertEquals(before + spilled, tempFiles());
        for (int i = 0; i < 2; i++) {
            try (InputStream in = handle.getStream()) {
                assertArrayEquals(data, in.readAllBytes());
            }
        }
        handle.close();
        assertEquals(before, tempFiles());
    }

    @Test
    void buffersInMemoryAndOnDiskPastTheThreshold() throws IOException {
        byte[] data = new byte[100_000];
        Arrays.fill(data, (byte) 'x');
        data[99_999] = 'y';
        // The truncated copy holds exactly BUFFER_SIZE bytes and so must stay in memory. The full
        // array, ending in y, spills only if it is longer than that.
        assertReadTwice(Arrays.copyOf(data, (int) Buffers.BUFFER_SIZE));
        assertReadTwice(data);
    }
}
