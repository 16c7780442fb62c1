package oracle.dbtools.extension.apex.exceptions;

/*
 * Stand-in for the application-express (APEXlang) library type of the same name, which cannot be
 * had here. Only the members that the code calls.
 */
public class AppNotInstalledException extends Exception {
    private static final long serialVersionUID = 1L;

    public AppNotInstalledException(String message, Throwable cause) {
        super(message, cause);
    }
}
