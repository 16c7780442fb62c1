/*
 * Parses the leading options, discovers the provided types through the class loader, and maps each
 * CommandProvider carrying @Command to its command name. It then builds the application services
 * over those types and the configuration folder and starts every Lifecycle. Next it runs the
 * chosen command on the remaining arguments and shuts the lifecycles down. run returns the status
 * instead of exiting, and only main ends the JVM.
 */
package oracle.dbtools.entrypoint;

import java.io.PrintStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.di.Services;
import oracle.dbtools.conf.ConfigurationContext;
import oracle.dbtools.plugin.api.Lifecycle;
import oracle.dbtools.plugin.api.cmdline.CommandProvider;
import oracle.dbtools.plugin.api.cmdline.annotations.Command;
import oracle.dbtools.plugin.api.types.TypeQualifier;
import oracle.dbtools.plugin.api.types.TypeReflection;
import oracle.dbtools.plugin.api.types.TypeReflections;

/**
 * The program's start: {@code [--config <folder>] <command> [<arguments>]}. It builds the
 * dependency-injection container from every provided type, then runs the {@link CommandProvider}
 * that the command names, whose result is the exit status.
 */
public final class Entrypoint {
    private Entrypoint() {
    }

    public static void main(String[] args) {
        System.exit(run(System.out, System.err, args));
    }

    /**
     * Runs the command line.
     * @return the exit status
     */
    public static int run(PrintStream out, PrintStream err, String... args) {
        SystemState.start(out, err);
        List<String> rest = new ArrayList<>(Arrays.asList(args));
        Path config = Paths.get(".");
        boolean help = false;
        // Only options before the command are read; anything after it goes to the command.
        // --config with no folder after it falls through to the unknown-option branch, so the
        // single argument --config prints Unknown option: --config and returns 2.
        while (!rest.isEmpty() && rest.get(0).startsWith("--")) {
            String option = rest.remove(0);
            if (option.equals("--config") && !rest.isEmpty()) {
                config = Paths.get(rest.remove(0));
            } else if (option.equals("--help")) {
                help = true;
            } else {
                err.println("Unknown option: " + option);
                // Commands are not discovered yet, so this usage lists none.
                usage(err, Map.of());
                return 2;
            }
        }
        try {
            TypeReflections types = TypeReflections.discover(Entrypoint.class.getClassLoader());
            Map<String, TypeReflection<? extends CommandProvider>> commands = new TreeMap<>();
            for (TypeReflection<? extends CommandProvider> type : types.selectType(TypeQualifier.provides(CommandProvider.class))) {
                Command command = type.type().getAnnotation(Command.class);
                if (command != null) {
                    // The first type found for a name keeps that name; the TreeMap sorts the names
                    // for the usage list.
                    commands.putIfAbsent(command.name(), type);
                }
            }
            // Returns 0 for --help or no command, 2 for an unknown command and 1 when an exception
            // escapes; otherwise it returns the command's own status.
            if (help || rest.isEmpty()) {
                usage(out, commands);
                return 0;
            }
            String name = rest.remove(0);
            TypeReflection<? extends CommandProvider> command = commands.get(name);
            if (command == null) {
                err.println("Unknown command: " + name);
                usage(err, commands);
                return 2;
            }
            Services services = services(types, config);
            List<Lifecycle> lifecycles = services.acquireAll(TypeQualifier.provides(Lifecycle.class), true);
            // Lifecycles start in the order acquired and, in the finally block, shut down in
            // reverse order, even when the command throws.
            lifecycles.forEach(Lifecycle::startup);
            try {
                return services.newInstance(command.type()).execute(rest);
            } finally {
                for (int i = lifecycles.size() - 1; i >= 0; i--) {
                    lifecycles.get(i).shutdown();
                }
            }
        } catch (Exception e) {
            // An exception without a message is printed through its toString.
            err.println("Error: " + (e.getMessage() == null ? e : e.getMessage()));
            return 1;
        }
    }

    /**
     * The application scope over the given types, with the configuration folder and its global
     * settings.
     */
    public static Services services(TypeReflections types, Path config) {
        // Gives the scope the configuration folder, its global settings, the shared SystemState
        // and a UTC clock.
        ConfigurationContext context = new ConfigurationContext(config);
        return Services.builder(types)
                       .set(ConfigurationContext.class, context)
                       .set(SecureConfiguration.class, context.globalSettings())
                       .set(SystemState.class, SystemState.getInstance())
                       .set(java.time.Clock.class, java.time.Clock.systemUTC())
                       .build();
    }

    private static void usage(PrintStream out, Map<String, TypeReflection<? extends CommandProvider>> commands) {
        out.println("Usage: java -jar security.jar [--config <folder>] <command> [<arguments>]");
        out.println();
        out.println("Commands:");
        for (Map.Entry<String, TypeReflection<? extends CommandProvider>> entry : commands.entrySet()) {
            Command command = entry.getValue().type().getAnnotation(Command.class);
            // Undocumented commands still run but are left out of the list; names are padded to 12
            // columns.
            if (command.documented()) {
                String description = new TranslatableMessage(command.description().type(), command.description().id(), "").toString();
                out.printf("  %-12s %s%n", entry.getKey(), description);
            }
        }
    }
}
