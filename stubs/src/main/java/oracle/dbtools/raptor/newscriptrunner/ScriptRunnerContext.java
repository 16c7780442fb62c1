// Stand-in for the SQL Developer script runner's type (not available here): called members only.
package oracle.dbtools.raptor.newscriptrunner;

import java.io.OutputStream;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import oracle.dbtools.raptor.newscriptrunner.restricted.RunnerRestrictedLevel;

/**
 * Stand-in: the state of a script run. Its properties hold "sqldev.error" once a command failed.
 */
public final class ScriptRunnerContext {
    private final Map<String, Object> properties = new HashMap<>();
    private OutputStream output;

    /**
     * The encoding is ignored, and this stub's ScriptRunner always writes UTF-8. The script
     * runner's real context keeps the encoding for its output.
     */
    public static void setOutputEncoding(String encoding) {
    }

    public void setVerify(boolean verify) {
    }

    public void consumerRuning(boolean consumer) {
    }

    /**
     * The flag is ignored, and this stub's ScriptRunner never replaces &-substitution variables.
     * The real context turns substitution on or off with this call.
     */
    public void setSubstitutionOn(boolean on) {
    }

    public void setRestrictedLevel(RunnerRestrictedLevel.Level level) {
        properties.put("script.runner.restricted.level", level);
    }

    /**
     * The connection is not kept. The real context stores it as the current connection of the run.
     */
    public void setCurrentConnection(Connection connection) {
    }

    public void putProperty(String name, Object value) {
        properties.put(name, value);
    }

    public Object getProperty(String name) {
        return properties.get(name);
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    public void setOutputStreamWrapper(OutputStream output) {
        this.output = output;
    }

    public OutputStream getOutputStream() {
        return output;
    }

    public void closeContext() {
        output = null;
    }
}
