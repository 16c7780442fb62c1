/*
 * Captures the program's command name and output stream from the system state, so that usage lines
 * can print the name and write to that stream.
 */
package oracle.dbtools.cmdline;

import java.io.PrintStream;

import oracle.dbtools.entrypoint.SystemState;

/**
 * The shell command that starts the program, and the output its usage goes to.
 */
public final class ShellCommand {
    private final String command;
    private final PrintStream out;

    private ShellCommand(String command, PrintStream out) {
        this.command = command;
        this.out = out;
    }

    public static ShellCommand from(SystemState system) {
        // Both are taken when from is called; later changes to the system state's streams are not
        // seen.
        return new ShellCommand(system.command(), system.out());
    }

    public String command() {
        return command;
    }

    public PrintStream out() {
        return out;
    }
}
