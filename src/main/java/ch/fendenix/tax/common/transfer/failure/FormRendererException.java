package ch.fendenix.tax.common.transfer.failure;

/**
 * Thrown when a text or form cannot be rendered.
 */
public class FormRendererException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * @param message the description of the failure
	 */
	public FormRendererException(String message) {
		// Checked: callers must catch it or declare it.
		super(message);
	}

	/**
	 * @param message the description of the failure
	 * @param cause the underlying failure
	 */
	public FormRendererException(String message, Throwable cause) {
		super(message, cause);
	}
}
