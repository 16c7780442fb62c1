/*
 * Calls Entrypoint.run directly with in-memory streams and checks its exit code and output, both
 * for help and for an unknown command.
 */
package oracle.dbtools.entrypoint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class EntrypointTest {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final ByteArrayOutputStream err = new ByteArrayOutputStream();

    /**
     * Each call makes new PrintStreams over the same buffers, so the output of several calls
     * within one test accumulates.
     */
    private int run(String... args) {
        return Entrypoint.run(new PrintStream(out, true, StandardCharsets.UTF_8),
                new PrintStream(err, true, StandardCharsets.UTF_8), args);
    }

    @Test
    void helpListsTheCommandsWithTheirDescriptions() {
        assertEquals(0, run("--help"));
        // The run of spaces is part of the expected text, so this also pins the column alignment
        // of the command list.
        assertTrue(out.toString(StandardCharsets.UTF_8).contains("serve        Runs the HTTP server"), out::toString);
    }

    @Test
    void anUnknownCommandIsReportedAndFails() {
        assertNotEquals(0, run("nosuch"));
        assertTrue(err.toString(StandardCharsets.UTF_8).contains("Unknown command: nosuch"));
    }
}
