package oracle.dbtools.installer;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.List;

import oracle.dbtools.common.install.InstallerException;
import oracle.dbtools.common.reflect.ClassLoaderResources;
import oracle.dbtools.common.resources.Resource;
import oracle.dbtools.common.resources.ResourcesContainer;
import oracle.dbtools.common.util.ScriptRunnerContexts;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptParser;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunner;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * Runs a group of installer scripts over a connection, writing their output to the install log.
 * A script's arguments replace {@code &1}, {@code &2}, ... in its text. The first statement that
 * fails stops the run.
 */
public final class InstallerRunner {
    private final InstallerLog installerLog;
    private final Scripts scripts;
    private final String administratorUser;

    private InstallerRunner(InstallerLog installerLog, Scripts scripts, String administratorUser) {
        this.installerLog = installerLog;
        this.scripts = scripts;
        this.administratorUser = administratorUser;
    }

    public static Builder builder(InstallerLog installerLog, Scripts scripts) {
        return new Builder(installerLog, scripts);
    }

    public void executeScripts(ClassLoaderResources clResources, Connection connection, BufferedOutputStream output,
            String resourceRoot) throws Exception {
        if (administratorUser != null) {
            installerLog.writeLog(output, InstallerMessages.format("LOG_HDR_USER", administratorUser));
        }
        for (Scripts.ScriptInfo script : scripts.getScripts()) {
            String path = (script.getFilePath() == null ? scripts.getFolder() : script.getFilePath()) + script.getName();
            Resource resource = ResourcesContainer.builder(clResources).base(resourceRoot).build().get(path);
            if (resource == null) {
                throw new IOException(InstallerMessages.format("ERR_RESOURCE_NULL", resourceRoot + path));
            }
            String text;
            try (InputStream in = resource.inputStream()) {
                text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            List<String> args = script.getArgs();
            for (int i = args.size(); i > 0; i--) {
                text = text.replace("&" + i, args.get(i - 1));
            }
            if (script.getNLSDescription() != null) {
                installerLog.log(script.getNLSDescription());
            }
            installerLog.writeLog(output, InstallerMessages.format("ERRORSCRIPTINFO", scripts.getScriptType(), path,
                    String.join(" ", args)));
            run(connection, output, path, text);
        }
        output.flush();
    }

    private void run(Connection connection, BufferedOutputStream output, String path, String text) throws IOException {
        ScriptRunnerContext context = ScriptRunnerContexts.installerRuntime(connection);
        try {
            ScriptRunner runner = new ScriptRunner(connection, output, context);
            ScriptParser parser = new ScriptParser(text);
            ISQLCommand command;
            while ((command = parser.next()) != null) {
                ByteArrayOutputStream commandOutput = new ByteArrayOutputStream();
                runner.setOut(commandOutput);
                runner.run(command);
                output.write(commandOutput.toByteArray());
                if (Boolean.TRUE.equals(context.getProperty("sqldev.error"))) {
                    throw new InstallerException(InstallerMessages.format("ERRORRUNSCRIPT", path,
                            commandOutput.toString(StandardCharsets.UTF_8).trim()));
                }
            }
        } finally {
            context.closeContext();
        }
    }

    public static final class Builder {
        private final InstallerLog installerLog;
        private final Scripts scripts;
        private String administratorUser;

        private Builder(InstallerLog installerLog, Scripts scripts) {
            this.installerLog = installerLog;
            this.scripts = scripts;
        }

        /**
         * The user the scripts run as, named in the log.
         */
        public Builder administratorUser(String administratorUser) {
            this.administratorUser = administratorUser;
            return this;
        }

        public InstallerRunner build() {
            return new InstallerRunner(installerLog, scripts, administratorUser);
        }
    }
}
