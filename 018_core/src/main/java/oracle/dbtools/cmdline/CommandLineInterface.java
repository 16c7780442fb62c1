/*
 * Builds a tree of named commands with their options, registers a handler for each command path,
 * and runs a command line against that tree. Builder grows a copy of the tree, using a stack of
 * open commands; Instance pairs the finished tree with a shell and a map from command path to
 * handler. Running a Command copies its arguments and calls dispatch, which parses the leading
 * --options of the current node into a Request and hands that to the handler. A handler moves down
 * to a subcommand by calling Request.next, which dispatches again one level lower. Exit status 0
 * means success, 1 a failed handler and 2 a rejected option.
 */
package oracle.dbtools.cmdline;

import java.io.PrintStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.dbtools.entrypoint.SystemState;
import oracle.dbtools.plugin.api.i18n.Translatable;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * A tree of commands with their options. A command line is handed from each command to the
 * subcommand its next argument names, each parsing its own options ({@code --name [value]}, and
 * {@code --help}) first.
 */
public final class CommandLineInterface {
    /**
     * Its root has no name, description or parent, and it is never changed, because modify always
     * works on a copy of it.
     */
    static final CommandLineInterface EMPTY = new CommandLineInterface(new Node(null, null, null));

    /**
     * The root stands for the program itself: its options are those parsed before the first
     * command name, and its children are the top-level commands.
     */
    private final Node root;

    private CommandLineInterface(Node root) {
        this.root = root;
    }

    /**
     * Copies the whole tree, so building on it never changes this interface or any other interface
     * made from the same one.
     */
    public Builder modify() {
        return new Builder(root.copy(null));
    }

    /**
     * This interface run in the given shell.
     */
    public Instance shell(ShellCommand shell) {
        return new Instance(root, shell);
    }

    /**
     * A command: its name, which is also the key its parent holds it under, the options it parses,
     * and its subcommands in the order they were added, which is the order usage lists them.
     */
    private static final class Node {
        final String name;
        final Translatable description;
        final Node parent;
        final List<Option> options = new ArrayList<>();
        final Map<String, Node> children = new LinkedHashMap<>();

        Node(String name, Translatable description, Node parent) {
            this.name = name;
            this.description = description;
            this.parent = parent;
        }

        /**
         * Options are shared, since an Option never changes after build. Each child is copied
         * again with the new node as its parent, so the copy is a full deep tree.
         */
        Node copy(Node parent) {
            Node copy = new Node(name, description, parent);
            copy.options.addAll(options);
            children.forEach((key, child) -> copy.children.put(key, child.copy(copy)));
            return copy;
        }

        /**
         * Searches in order, so with two options of one name the first one added wins. An unknown
         * name gives null, which dispatch reports as an error with exit status 2.
         */
        Option option(String name) {
            return options.stream().filter(o -> o.name.equals(name)).findFirst().orElse(null);
        }
    }

    /**
     * Builds the tree: each {@code startCommand} opens a subcommand of the open one, which
     * {@code endCommand} closes.
     */
    public static final class Builder {
        private final Node root;
        /**
         * Stack of commands being built. The root sits at the bottom, and the top is the command
         * that option and startCommand add to.
         */
        private final Deque<Node> open = new ArrayDeque<>();

        private Builder(Node root) {
            this.root = root;
            open.push(root);
        }

        public Builder startCommand(String name, Translatable description) {
            Node node = new Node(name, description, open.peek());
            // Adding a name twice replaces the earlier subcommand and everything it held, but the
            // name keeps its first place in the listing, because LinkedHashMap keeps the original
            // insertion position.
            open.peek().children.put(name, node);
            open.push(node);
            return this;
        }

        public Builder option(Option.Builder option) {
            open.peek().options.add(option.build());
            return this;
        }

        /**
         * Each startCommand needs one matching endCommand. One extra call pops the root; after
         * that peek returns null, and the next startCommand or option call fails with
         * NullPointerException.
         */
        public Builder endCommand() {
            open.pop();
            return this;
        }

        /**
         * The interface shares this builder's tree rather than copying it, so changes made through
         * the builder afterwards show in the built interface too.
         */
        public CommandLineInterface build() {
            return new CommandLineInterface(root);
        }
    }

    /**
     * An option of a command: a flag, or a name followed by its value.
     */
    public static final class Option {
        private final String name;
        private final Translatable description;
        /**
         * Null for a flag. Otherwise it is the kind of value the option takes, whose placeholder
         * appears in usage and error messages.
         */
        private final OptionArguments argument;

        private Option(String name, Translatable description, OptionArguments argument) {
            this.name = name;
            this.description = description;
            this.argument = argument;
        }

        /** A flag, present or not. */
        public static Builder builder(String name, Translatable description) {
            return new Builder(name, description, null);
        }

        /** An option that takes a value. */
        public static Builder builder(String name, Translatable description, OptionArguments argument) {
            return new Builder(name, description, argument);
        }

        public static final class Builder {
            private final String name;
            private final Translatable description;
            private final OptionArguments argument;

            private Builder(String name, Translatable description, OptionArguments argument) {
                this.name = name;
                this.description = description;
                this.argument = argument;
            }

            public Option build() {
                return new Option(name, description, argument);
            }
        }
    }

    /**
     * What a command returns: its exit status, and the failure that ended it, if any.
     */
    public static final class ExitStatus {
        /**
         * 0 for success, including printed usage; 1 when a handler failed or called error; 2 when
         * dispatch rejected an option.
         */
        private final int status;
        private final Throwable error;

        private ExitStatus(int status, Throwable error) {
            this.status = status;
            this.error = error;
        }

        public int status() {
            return status;
        }

        public Optional<Throwable> error() {
            return Optional.ofNullable(error);
        }
    }

    /**
     * What a command does when it is invoked.
     */
    @FunctionalInterface
    public interface Handler {
        ExitStatus handle(Request request);
    }

    /**
     * The interface with the handlers of its commands, run in a shell.
     */
    public static final class Instance {
        private final Node root;
        private final ShellCommand shell;
        /**
         * Keyed by the command path from the root, with the root itself under the empty list. List
         * equality compares elements, so the key made here matches the paths that dispatch builds
         * with List.copyOf.
         */
        private final Map<List<String>, Handler> handlers = new HashMap<>();

        private Instance(Node root, ShellCommand shell) {
            this.root = root;
            this.shell = shell;
        }

        /**
         * Names the command, by its path from the top, whose handler {@code call} sets.
         */
        public Invocation onInvoke(String[] path) {
            // Nothing is registered until call runs. Calling it again for the same path replaces
            // the handler, and because the Instance is returned, registrations can be chained.
            return handler -> {
                handlers.put(List.of(path), handler);
                return this;
            };
        }

        /**
         * The command at the path, to run with the arguments that follow it.
         */
        public Command command(String[] path) {
            // Resolves the path once, when the command is made, so an unknown name fails here with
            // IllegalArgumentException rather than when the command runs. An empty path gives the
            // root.
            Node node = root;
            for (String name : path) {
                node = node.children.get(name);
                if (node == null) {
                    throw new IllegalArgumentException("Unknown command: " + String.join(" ", path));
                }
            }
            Node target = node;
            return (log, system, args) -> {
                // The arguments are copied into a list so that dispatch can index them and take
                // sublists, which an Iterable does not allow.
                List<String> list = new ArrayList<>();
                args.forEach(list::add);
                return dispatch(target, List.of(path), list, log, system);
            };
        }

        /**
         * Parses only the leading arguments that start with --, stops at the first one that does
         * not, and leaves the rest, subcommand name included, in the Request. For example, with a
         * root option config that takes a value, [--config, /x, install, --help] gives config=/x
         * and leaves [install, --help] for the handler to pass on with next.
         */
        private ExitStatus dispatch(Node node, List<String> path, List<String> args, Log log, SystemState system) {
            // Option values by name. A repeated option keeps its last value, since each put
            // replaces the one before it.
            Map<String, String> options = new HashMap<>();
            int i = 0;
            boolean help = false;
            for (; i < args.size() && args.get(i).startsWith("--"); i++) {
                String name = args.get(i).substring(2);
                Option option = node.option(name);
                // --help is accepted on every command, declared or not, because it is checked
                // before the option lookup. It only sets a flag, and parsing goes on after it.
                if (name.equals("help")) {
                    help = true;
                } else if (option == null) {
                    // An undeclared option ends parsing before any handler runs.
                    return new ExitStatus(2, new IllegalArgumentException(
                            "Unknown option --" + name + " for " + String.join(" ", path)));
                } else if (option.argument == null) {
                    options.put(name, "true");
                } else if (i + 1 < args.size()) {
                    // The next argument is always taken as the value, even when it starts with --:
                    // [--name, --other] sets name to --other.
                    options.put(name, args.get(++i));
                } else {
                    return new ExitStatus(2, new IllegalArgumentException("Option --" + name + " needs a value "
                            + option.argument.placeholder()));
                }
            }
            // i is the index of the first argument not used as an option or an option value. The
            // subList is a view of the list built in command, not a copy.
            Request request = new Request(this, node, path, options, help, args.subList(i, args.size()), log, system);
            Handler handler = handlers.get(path);
            try {
                // A command without a handler prints its usage and exits with 0. A
                // RuntimeException from the handler, including those from checkArgsIsEmpty and
                // next, becomes exit status 1 with the exception kept; Errors are not caught.
                return handler == null ? request.usage() : handler.handle(request);
            } catch (RuntimeException e) {
                return request.error(e);
            }
        }
    }

    /**
     * One invocation of a command, as its handler sees it.
     */
    public static final class Request {
        private final Instance instance;
        private final Node node;
        private final List<String> path;
        private final Map<String, String> options;
        private final boolean help;
        private final List<String> args;
        private final Log log;
        private final SystemState system;

        private Request(Instance instance, Node node, List<String> path, Map<String, String> options, boolean help, List<String> args,
                Log log, SystemState system) {
            this.instance = instance;
            this.node = node;
            this.path = path;
            this.options = options;
            this.help = help;
            this.args = args;
            this.log = log;
            this.system = system;
        }

        public boolean isHelpOptionPresent() {
            return help;
        }

        /**
         * The arguments after the options.
         */
        public List<String> args() {
            return args;
        }

        /**
         * Options that were not given are absent from the map, so their OptionValue holds null and
         * isPresent is false.
         */
        public OptionValue option(String name) {
            return new OptionValue(options.get(name));
        }

        /**
         * Fails when arguments are left that no option took.
         */
        public void checkArgsIsEmpty() {
            // When thrown inside a handler, this becomes exit status 1 in dispatch.
            if (!args.isEmpty()) {
                throw new IllegalArgumentException("Unexpected argument for " + String.join(" ", path) + ": "
                        + String.join(" ", args));
            }
        }

        /**
         * Hands the command line on to the subcommand that the first argument names.
         */
        public ExitStatus next() {
            // Needs at least one argument left. With none, get(0) throws
            // IndexOutOfBoundsException, which the dispatch that called the handler turns into
            // exit status 1.
            Node child = node.children.get(args.get(0));
            if (child == null) {
                // An unknown subcommand prints this command's usage and then reports exit status
                // 1, not the 0 that usage returns.
                usage();
                return error(new IllegalArgumentException("Unknown command: " + String.join(" ", path) + " "
                        + args.get(0)));
            }
            List<String> childPath = new ArrayList<>(path);
            childPath.add(child.name);
            // The child parses its own options from the arguments after its name, so an option
            // goes after the command it belongs to: in [--config, /x, install, --force], install
            // parses --force, not the root.
            return instance.dispatch(child, List.copyOf(childPath), args.subList(1, args.size()), log, system);
        }

        /**
         * Prints how to use this command: its subcommands, or its options.
         */
        public ExitStatus usage() {
            PrintStream out = instance.shell.out();
            // For shell command tool and path [install], with options but no subcommands, this
            // prints "Usage: tool install [<options>]".
            out.println("Usage: " + instance.shell.command() + " " + String.join(" ", path)
                    + (node.children.isEmpty() ? "" : " <command>") + (node.options.isEmpty() ? "" : " [<options>]"));
            if (node.description != null) {
                out.println();
                out.println(node.description);
            }
            if (!node.children.isEmpty()) {
                out.println();
                out.println("Commands:");
                // Names are padded to 28 columns. A name of 28 characters or more pushes its
                // description further right; the name is never cut.
                node.children.values().forEach(c -> out.printf("  %-28s %s%n", c.name, c.description));
            }
            if (!node.options.isEmpty()) {
                out.println();
                out.println("Options:");
                for (Option o : node.options) {
                    String name = "--" + o.name + (o.argument == null ? "" : " " + o.argument.placeholder());
                    out.printf("  %-28s %s%n", name, o.description);
                }
            }
            // Printing usage counts as success, so a command without a handler exits with 0.
            return ok();
        }

        public ExitStatus ok() {
            return new ExitStatus(0, null);
        }

        public ExitStatus error(Exception error) {
            // A handler's own failure; option errors found in dispatch use status 2 instead.
            return new ExitStatus(1, error);
        }

        public SystemState system() {
            return system;
        }

        public Log log() {
            return log;
        }
    }

    /**
     * Sets the handler of a command.
     */
    @FunctionalInterface
    public interface Invocation {
        Instance call(Handler handler);
    }

    /**
     * A command ready to run.
     */
    @FunctionalInterface
    public interface Command {
        ExitStatus execute(Log log, SystemState system, Iterable<String> args);
    }

    /**
     * The value of an option on the command line, if it was given.
     */
    public static final class OptionValue {
        private final String value;

        private OptionValue(String value) {
            this.value = value;
        }

        public boolean isPresent() {
            return value != null;
        }

        /**
         * The value as the type, such as String or Boolean; a flag's value is "true".
         */
        public <T> T as(Class<T> type) {
            // An absent option gives null for any type. For a given option, Class.cast throws
            // ClassCastException when the converted value is not of the requested type.
            return value == null ? null : type.cast(PrimitiveTypes.valueOf(value, type));
        }
    }
}
