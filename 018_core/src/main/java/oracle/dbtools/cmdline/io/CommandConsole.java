/*
 * Writes prompts and reads answers and passwords, either through a java.io.Console or through an
 * input stream paired with an auto-flushing PrintWriter. The terminal field decides the source:
 * when it is set, all reads go to the Console and the stream is never used; otherwise lines are
 * read byte by byte from the stream. Passwords are turned into TextSecret values through Secrets.
 */
package oracle.dbtools.cmdline.io;

import java.io.ByteArrayOutputStream;
import java.io.Console;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

import oracle.dbtools.common.secrets.Secrets;
import oracle.dbtools.core.secrets.TextSecret;
import oracle.dbtools.entrypoint.SystemState;

/**
 * Where a command talks with its user: messages out, answers and passwords in. Answers come from
 * the terminal when there is one (passwords without echo), else line by line from standard input.
 */
public final class CommandConsole {
    private final Secrets secrets;
    private final Console terminal;
    private final InputStream in;
    private final PrintWriter out;

    private CommandConsole(Secrets secrets, Console terminal, InputStream in, PrintWriter out) {
        this.secrets = secrets;
        this.terminal = terminal;
        this.in = in;
        this.out = out;
    }

    /**
     * A console on the terminal; without one, on the standard input and output of the running
     * command.
     */
    public static CommandConsole using(Secrets secrets, Console terminal) {
        if (terminal != null) {
            // Output goes to the terminal's own writer. The input stream stays null, because the
            // terminal does all the reading.
            return new CommandConsole(secrets, terminal, null, terminal.writer());
        }
        // Without a terminal, falls back to the streams of the process-wide system state.
        SystemState system = SystemState.getInstance();
        return using(secrets, system.in(), system.out());
    }

    /**
     * A console reading answers, passwords too, from the stream.
     */
    public static CommandConsole using(Secrets secrets, InputStream in, PrintStream out) {
        return new CommandConsole(secrets, null, in, new PrintWriter(out, true));
    }

    public void println(Object message) throws IOException {
        out.println(message);
        out.flush();
    }

    public void print(Object message) throws IOException {
        out.print(message);
        // Auto-flush covers only println, so print flushes itself; this shows a question that has
        // no line end before the read blocks.
        out.flush();
    }

    /**
     * The next line of input, or null at its end.
     */
    public String readLine() throws IOException {
        return terminal != null ? terminal.readLine() : nextLine();
    }

    /**
     * The next line of input as a secret, read without echo from a terminal; null at the end of
     * input.
     */
    public TextSecret readPassword() throws IOException {
        if (terminal != null) {
            char[] chars = terminal.readPassword();
            // A null from the terminal means end of input and gives null.
            return chars == null ? null : secrets.secret(chars);
        }
        // From a stream, a password is read like any other line, and its echo is not suppressed.
        String line = nextLine();
        return line == null ? null : secrets.secret(line.toCharArray());
    }

    /**
     * Reads up to the end of the line and no further, so that later readers of the same stream
     * find the rest.
     */
    private String nextLine() throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        // Reads one byte at a time, so nothing past the newline is consumed. It decodes only once
        // the whole line is in, so multi-byte UTF-8 characters are not split.
        while ((b = in.read()) != -1 && b != '\n') {
            line.write(b);
        }
        // Null only at end of input with nothing read. A last line without a newline is still
        // returned, and a blank line gives the empty string.
        if (b == -1 && line.size() == 0) {
            return null;
        }
        String text = line.toString(StandardCharsets.UTF_8);
        // Drops a trailing carriage return, so CRLF input gives the same text as LF input.
        return text.endsWith("\r") ? text.substring(0, text.length() - 1) : text;
    }
}
