package oracle.dbtools.plugin.api.cmdline;

/**
 * A command of the program's command line, named by its {@code @Command} annotation.
 */
public interface CommandProvider {
    /**
     * Runs the command with the arguments that follow its name.
     * @return the exit status
     */
    int execute(Iterable<String> args) throws Exception;
}
