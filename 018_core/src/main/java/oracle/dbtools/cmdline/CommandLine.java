/*
 * Hands out the shared empty command tree from which every command-line interface is built by
 * copying it.
 */
package oracle.dbtools.cmdline;

/**
 * The start of every command-line interface.
 */
public final class CommandLine {
    private CommandLine() {
    }

    /**
     * An interface with no commands yet, to {@code modify()} into one.
     */
    public static CommandLineInterface cli() {
        return CommandLineInterface.EMPTY;
    }
}
