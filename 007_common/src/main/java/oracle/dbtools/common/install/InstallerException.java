/*
 * Unchecked failure for install steps; the cause constructor takes the cause's own message, so the
 * user sees that text rather than the cause's class name.
 */
package oracle.dbtools.common.install;

/**
 * An install, upgrade or uninstall step that cannot go on; its message is shown to the user.
 */
public class InstallerException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public InstallerException(String message) {
        super(message);
    }

    public InstallerException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
