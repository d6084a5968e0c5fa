package ch.fendenix.tax.common.transfer.failure;

/**
 * Unchecked failure of the application that the caller cannot repair, e.g. an invalid session state or an engine that
 * cannot be built.
 */
public class ApplicationException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * @param message the description of the failure
	 */
	public ApplicationException(String message) {
		// Unchecked, so it passes through methods that do not declare it.
		super(message);
	}

	/**
	 * @param message the description of the failure
	 * @param cause the underlying failure
	 */
	public ApplicationException(String message, Throwable cause) {
		super(message, cause);
	}
}
