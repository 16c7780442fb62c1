/*
 * Describes one Oracle home directory on the local file system: its name, path, default flag,
 * type, version and read-only status. The constructor checks that the directory exists. It then
 * takes the type from the directory name and the bin contents, and the version from the oraversion
 * tool or, failing that, from the parent directory name. Read-only status and the base home are
 * read again from install/orabasetab on each call, so they follow changes to that file.
 */
package oracle.dbtools.common.environment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.NotDirectoryException;
import java.nio.file.Path;

import oracle.dbtools.common.version.Version;

public class LocalOracleHomeImpl implements OracleHome {

    private final boolean isDefault;

    private final String name;

    private final Path path;

    private final String type;

    private final Version version;
    private static final String DB_HOME = "dbhome";

    protected LocalOracleHomeImpl(Path oracleHome, String name, boolean isDefault) throws IOException {

        // A null path also fails here, with the message "null" from String.valueOf.
        if (null == oracleHome || !Files.exists(oracleHome))
            throw new NoSuchFileException(String.valueOf(oracleHome));

        if (!Files.isDirectory(oracleHome))
            throw new NotDirectoryException(oracleHome.toString());

        this.path = oracleHome;
        this.name = name;
        this.isDefault = isDefault;
        // path must be assigned first, since type() and versionString() both resolve against it.
        this.type = type();
        this.version = new Version(versionString());
    }

    public boolean isDatabaseHome() {
        return this.type.equalsIgnoreCase(DB_HOME);
    }

    public boolean isDefault() {
        return this.isDefault;
    }

    public boolean isReadOnlyHome() {
        String[] fields = orabasetabFields();
        // check if home is read only
        if (fields.length >= 4)
        {
            // The fourth colon-separated field of the matching orabasetab line marks a read-only
            // home when it is "Y" in either case.
            return fields[3].equalsIgnoreCase("Y");
        }
        else
            return false;
    }

    public String name() {
        return this.name;
    }

    public Path oracleBaseHome() {
        if (isReadOnlyHome()) {
            String[] fields = orabasetabFields();
            if (fields.length >= 4) {
                // fields[1] is the base directory; when it is absolute, resolve returns it
                // unchanged. For the line "/u01/db/dbhome_1:/u01/base:OraHome1:Y" this gives
                // /u01/base/homes/OraHome1.
                Path oracleBase = path().resolve(fields[1]);
                return oracleBase.resolve("homes").resolve(fields[2]);
            }
        }
        return path();
    }

    public Path path() {
        return this.path;
    }

    public String toString() {
        return "Name: " + name() + ", Path: " + path() + ", Version: " + version() + ", type: " + this.type + ", isDefault: " + isDefault();
    }

    public Version version() {
        return this.version;
    }

    protected String[] orabasetabFields() {
        Path orabasetabPath = path().resolve("install").resolve("orabasetab");

        if (Files.exists(orabasetabPath)) {
            try {
                for (String line : Files.readAllLines(orabasetabPath)) {
                    // Only the first line that starts with this home's path is used. A missing
                    // file, a read error or no matching line gives an empty array, which callers
                    // treat as not read-only.
                    if (line.startsWith(path().toString())) {
                        return line.split(":");
                    }
                }
            } catch (IOException e) {
            }
        }
        return new String[0];
    }


    private String type() {

        String homeType = typeFromPath();

        // a home containing the dbca and dbhome binaries is a database home
        if (    !homeType.equalsIgnoreCase(DB_HOME)
                &&  Files.exists(oracleHomeBinDir().resolve("dbca"))
                &&  Files.exists(oracleHomeBinDir().resolve(DB_HOME)))
            homeType = DB_HOME;

        return homeType;
    }

    private Path oracleHomeBinDir() {
        return path.resolve("bin");
    }

    private String typeFromPath() {
        String fullType = this.path.getFileName().toString();
        int lastUnderscorePosition = fullType.lastIndexOf("_");
        // For "dbhome_1" the part after the last underscore is dropped, giving "dbhome"; a name
        // without an underscore is used whole.
        if(lastUnderscorePosition == -1) { return fullType; }
        return fullType.substring(0,lastUnderscorePosition);
    }

    /**
     * For a parent directory named "19.0.0" the result is "19.0.0", while "product19c" becomes
     * "19".
     */
    private String versionFromPath() {
        // version:
        //      [^\d.]          any character which is not a digit or period
        return path.getParent().getFileName().toString().replaceAll("[^\\d.]", "");
    }

    protected String versionString() {
        String versionNumber = null;
        Path oraversionPath = oracleHomeBinDir().resolve("oraversion");

        if (Files.isRegularFile(oraversionPath) && Files.isExecutable(oraversionPath)) {
            ProcessBuilder oraversionProcessBuilder = new ProcessBuilder(oraversionPath.toString(), "-compositeVersion");
            Process p;
            try {
                p = oraversionProcessBuilder.start();

                try ( InputStream processStdOutput = p.getInputStream();) { // make sure the process output stream gets auto closed
                    Reader r = new InputStreamReader(processStdOutput);
                    BufferedReader br = new BufferedReader(r);
                    // Only the first line of the tool's output is taken as the version.
                    versionNumber = br.readLine();
                }
            }
            catch (IOException e) { }
        }
        // The path is used when the tool is missing or not executable, fails to start, or prints
        // nothing.
        if (null == versionNumber)
            versionNumber = versionFromPath();
        return versionNumber;
    }
}
