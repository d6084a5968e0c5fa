package ch.fendenix.tax.common.transfer.failure;

/**
 * Unchecked: thrown by a method that is not implemented.
 */
public class NotYetImplementedException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * @param detail what is not implemented
	 */
	public NotYetImplementedException(String detail) {
		// The message is prefixed: detail export gives "Not yet implemented: export".
		super("Not yet implemented: " + detail);
	}
}
