/*
 * Keeps only the message and file name, dropping every other argument.
 */
package oracle.apexlang.core;

import java.util.List;

/*
 * Stand-in for the application-express (APEXlang) library type of the same name, which cannot be
 * had here. Only the members that the code calls.
 */
public class APEXLangSyntaxError {
    public enum ErrorType {
        INVALID_PROPERTY
    }

    private final String message;
    private final String fileName;

    public APEXLangSyntaxError(int position, int line, String message, int length, String text,
            int endLine, int endPosition, String fileName, ErrorType type, List<String> hints) {
        this.message = message;
        this.fileName = fileName;
    }

    public String getMessage() {
        return message;
    }

    public String getFileName() {
        return fileName;
    }
}
