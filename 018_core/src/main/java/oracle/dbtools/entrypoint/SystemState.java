/*
 * Keeps one snapshot of the standard streams and terminal in a static field that start replaces
 * for each command line. Code reads the current streams through getInstance rather than from
 * System directly.
 */
package oracle.dbtools.entrypoint;

import java.io.Console;
import java.io.InputStream;
import java.io.PrintStream;

/**
 * The streams and terminal of the running command: standard input, output and error, and the
 * terminal when there is one. The start sets it for each command line it runs.
 */
public final class SystemState {
    /**
     * Volatile so a state set by start in one thread is seen by getInstance in others; before any
     * start it holds the process's own streams.
     */
    private static volatile SystemState instance = new SystemState(System.in, System.out, System.err, System.console());

    private final InputStream in;
    private final PrintStream out;
    private final PrintStream err;
    private final Console console;

    SystemState(InputStream in, PrintStream out, PrintStream err, Console console) {
        this.in = in;
        this.out = out;
        this.err = err;
        this.console = console;
    }

    /**
     * The state of the command line that runs now.
     */
    public static SystemState getInstance() {
        return instance;
    }

    /**
     * Makes the given output streams, with the process's standard input and terminal, the current
     * state.
     */
    static SystemState start(PrintStream out, PrintStream err) {
        // Only out and err are replaced; input and terminal always come from the process.
        instance = new SystemState(System.in, out, err, System.console());
        return instance;
    }

    public InputStream in() {
        return in;
    }

    public PrintStream out() {
        return out;
    }

    public PrintStream err() {
        return err;
    }

    /**
     * The terminal, or null when the program does not run in one (for example when standard input
     * is piped).
     */
    public Console console() {
        return console;
    }

    /**
     * How a user starts the program, as usage lines show it.
     */
    public String command() {
        return "java -jar security.jar";
    }
}
