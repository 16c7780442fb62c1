/*
 * Only stores the source; nothing reads it back.
 */
package oracle.apexlang.core;

/*
 * Stand-in for the application-express (APEXlang) library type of the same name, which cannot be
 * had here. Only the members that the code calls.
 */
public class APEXAppFile {
    private final String source;

    public APEXAppFile(String source) {
        this.source = source;
    }
}
