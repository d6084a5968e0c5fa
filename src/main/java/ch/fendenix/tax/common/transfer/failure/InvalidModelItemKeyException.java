package ch.fendenix.tax.common.transfer.failure;

/**
 * Unchecked: thrown when a data-model, page or form key is unknown or cannot be opened.
 */
public class InvalidModelItemKeyException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * @param message the description of the failure, normally naming the key
	 */
	public InvalidModelItemKeyException(String message) {
		// Unchecked, so callers need not catch or declare it.
		super(message);
	}
}
