package ch.fendenix.tax.common.transfer.failure;

/**
 * Thrown when a tax file cannot be opened with the given password (wrong or missing).
 */
public class InvalidAuthenticationException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates the exception without a message.
	 */
	public InvalidAuthenticationException() {
		// getMessage returns null for an exception made this way.
		super();
	}

	/**
	 * @param message the description of the failure
	 */
	public InvalidAuthenticationException(String message) {
		super(message);
	}
}
