/*
 * Checked exception raised when the end-user security context provider cannot be initialized,
 * carrying a message and optionally the underlying cause.
 */
package oracle.dbtools.baas.eusc;

/**
 * Exception thrown when
 * {@link BAASEndUserSecurityContextProvider BAASEndUserSecurityContextProvider provider}
 * cannot be initialized.
 */
public final class BAASEndUserSecurityContextInitializationException extends Exception {

	/**
	 * Fixed serialization version identifier for this exception.
	 */
	private static final long serialVersionUID = -7225967172403214389L;

	public BAASEndUserSecurityContextInitializationException (String message) {
		super(message);
	}

	public BAASEndUserSecurityContextInitializationException (String message, Throwable cause) {
		super(message, cause);
	}

}
