package oracle.dbtools.installer;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import oracle.dbtools.plugin.api.logging.Log;

/**
 * The record of an installer run: messages for the user through the log, and the scripts' output
 * in a log file of the log folder, when one is given.
 */
public final class InstallerLog {
    private static final String DASHES = "# ------------------------------------------------------------";

    private final Log log;
    private final File logFile;

    private InstallerLog(Log log, File logFile) {
        this.log = log;
        this.logFile = logFile;
    }

    public static Builder builder(Log log) {
        return new Builder(log);
    }

    public Log log() {
        return log;
    }

    /**
     * Tells the user.
     */
    public void log(String message) {
        log.info(message);
    }

    /**
     * The log file, or null when there is no log folder.
     */
    public File getLogFile() {
        return logFile;
    }

    /**
     * A stream to the file; with no file, one that keeps nothing.
     */
    public BufferedOutputStream outputToFile(File file) throws IOException {
        if (file == null) {
            return new BufferedOutputStream(OutputStream.nullOutputStream());
        }
        log.info(InstallerMessages.format("LOG_FILE_CREATED", file.getAbsolutePath()));
        return new BufferedOutputStream(new FileOutputStream(file, true));
    }

    public void writeLog(BufferedOutputStream output, String message) throws IOException {
        output.write((message + "\n").getBytes(StandardCharsets.UTF_8));
    }

    public void logHeader(BufferedOutputStream output, String installType, String schemaVersion, String dbProduct,
            String dbVersion, String productName, String productAbbreviation, String productVersion) throws IOException {
        writeLog(output, DASHES);
        writeLog(output, "# " + InstallerMessages.format("LOG_HDR1_DATE",
                DateTimeFormatter.ofPattern("dd MMM yyyy HH:mm:ss").format(LocalDateTime.now())));
        writeLog(output, "# " + InstallerMessages.format("LOG_HDR1_REL", productName + " (" + productAbbreviation + ")",
                productVersion));
        writeLog(output, "# " + InstallerMessages.format("LOG_HDR1_TYPE_" + installType.toUpperCase(),
                schemaVersion == null ? "" : schemaVersion));
        writeLog(output, "# " + InstallerMessages.format("LOG_HDR1_DBPROD", dbProduct == null ? "" : dbProduct));
        writeLog(output, "# " + InstallerMessages.format("LOG_HDR1_VER", dbVersion == null ? "" : dbVersion));
        writeLog(output, DASHES);
    }

    public void logSubHeader(BufferedOutputStream output, String dbName, String dbVersion, String team) throws IOException {
        writeLog(output, "");
        writeLog(output, "# " + InstallerMessages.format("LOG_SUB_HDR1_DB_NAME", dbName == null ? "" : dbName,
                dbVersion == null ? "" : dbVersion));
        writeLog(output, "# " + InstallerMessages.format("LOG_SUB_HDR1_EXECUTE_SCRIPTS", team));
    }

    public static final class Builder {
        private final Log log;
        private String logFolder;
        private String processType;

        private Builder(Log log) {
            this.log = log;
        }

        public Builder logFolder(String logFolder) {
            this.logFolder = logFolder;
            return this;
        }

        public Builder processType(String processType) {
            this.processType = processType;
            return this;
        }

        /**
         * Names the log file after the process and the time, creating the log folder if need be.
         */
        public InstallerLog build() throws IOException {
            if (logFolder == null || logFolder.isBlank()) {
                return new InstallerLog(log, null);
            }
            Path folder = Files.createDirectories(Paths.get(logFolder));
            String name = (processType == null ? "installer" : processType) + "_"
                    + DateTimeFormatter.ofPattern("yyyy-MM-dd_HHmmss_SSS").format(LocalDateTime.now()) + ".log";
            return new InstallerLog(log, folder.resolve(name).toFile());
        }
    }
}
