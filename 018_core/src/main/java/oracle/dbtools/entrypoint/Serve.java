package oracle.dbtools.entrypoint;

import oracle.dbtools.plugin.api.cmdline.CommandProvider;
import oracle.dbtools.plugin.api.cmdline.annotations.Command;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.i18n.annotations.TranslatableText;

/**
 * The {@code serve} command: runs the HTTP server until it is interrupted.
 */
@Provides
@Command(name = "serve", description = @TranslatableText(type = Serve.class, id = "description"))
public class Serve implements CommandProvider {
    @Override
    public int execute(Iterable<String> args) {
        System.err.println("The HTTP server is not part of this build yet.");
        return 1;
    }
}
