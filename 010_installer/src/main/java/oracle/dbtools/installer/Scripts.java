/*
 * Collects scripts in the order they are added and hands them back as one list, along with a
 * folder fixed at construction and a script type and log path that callers set and read freely.
 * Each added script gets its own copy of the argument list, and empty descriptions and paths are
 * turned into null.
 */
package oracle.dbtools.installer;

import java.util.ArrayList;
import java.util.List;

/**
 * A group of SQL scripts that run in order, from one folder of the installer's resources.
 */
public class Scripts {

    /**
     * One script with its arguments ({@code &1}, {@code &2}, ... in its text).
     */
    public static final class ScriptInfo {
        private final String name;
        private final List<String> args;
        private final String nlsDescription;
        private final String filePath;

        /**
         * Private so that instances come only from create, which normalises the values first.
         */
        private ScriptInfo(String name, List<String> args, String nlsDescription, String filePath) {
            this.name = name;
            this.args = args;
            this.nlsDescription = nlsDescription;
            this.filePath = filePath;
        }

        public String getName() {
            return name;
        }

        /** The arguments; the list may be changed in place. */
        public List<String> getArgs() {
            return args;
        }

        /** What the script does, as the user is told; null when not said. */
        public String getNLSDescription() {
            return nlsDescription;
        }

        /** The folder of the script when it is not the group's; null otherwise. */
        public String getFilePath() {
            return filePath;
        }
    }

    private final String folder;
    private final List<ScriptInfo> scripts = new ArrayList<>();
    private String scriptType;
    private String logPath;

    public Scripts(String folder) {
        this.folder = folder;
    }

    public String getFolder() {
        return folder;
    }

    public String getScriptType() {
        return scriptType;
    }

    public void setScriptType(String scriptType) {
        this.scriptType = scriptType;
    }

    public String getLogPath() {
        return logPath;
    }

    public void setLogPath(String logPath) {
        this.logPath = logPath;
    }

    public void create(String name, List<String> args, String nlsDescription) {
        create(name, args, nlsDescription, null);
    }

    /**
     * Adds a script; empty descriptions and paths count as none.
     */
    public void create(String name, List<String> args, String nlsDescription, String filePath) {
        // The arguments are copied, so later changes to the caller's list do not reach the script,
        // while changes through getArgs do; a null list becomes an empty one, never null.
        scripts.add(new ScriptInfo(name, args == null ? new ArrayList<>() : new ArrayList<>(args),
                nlsDescription == null || nlsDescription.isEmpty() ? null : nlsDescription,
                filePath == null || filePath.isEmpty() ? null : filePath));
    }

    /**
     * The scripts in order, or null when there are none.
     */
    public List<ScriptInfo> getScripts() {
        // The live list is returned, not a copy, so a caller that adds to it changes this group;
        // an empty group gives null rather than an empty list.
        return scripts.isEmpty() ? null : scripts;
    }
}
