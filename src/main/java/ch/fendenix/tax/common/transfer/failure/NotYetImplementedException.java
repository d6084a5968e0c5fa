package ch.fendenix.tax.common.transfer.failure;

/**
 * Unchecked: thrown by a method whose work belongs to a job that is not available yet.
 */
public class NotYetImplementedException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * @param job the name of the missing job
	 */
	public NotYetImplementedException(String job) {
		super("Not yet implemented: " + job);
	}
}
