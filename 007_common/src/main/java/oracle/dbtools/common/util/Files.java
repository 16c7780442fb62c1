/*
 * Opens files for writing through java.nio.
 */
package oracle.dbtools.common.util;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Files opened for the program.
 */
public final class Files {
    private Files() {
    }

    /** A stream that writes the file from its start, creating it when absent. */
    public static OutputStream outputStream(File file) throws IOException {
        // With no open options, this creates the file or first truncates an existing one to zero
        // bytes.
        return java.nio.file.Files.newOutputStream(file.toPath());
    }
}
