package ch.fendenix.tax.common.presentation.cd.util;

/**
 * Thrown when no embedded browser can be created on this system.
 */
public class BrowserNotSupportedException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * @param message description of the failure
	 * @param cause the error SWT reported
	 */
	public BrowserNotSupportedException(final String message, final Throwable cause) {
		// This exception is unchecked, so callers that create a browser need not declare it. The
		// SWT error is kept as the cause.
		super(message, cause);
	}
}
