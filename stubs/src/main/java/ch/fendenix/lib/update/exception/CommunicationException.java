// Stand-in for the maker's update library, written from the callers in the product code.
package ch.fendenix.lib.update.exception;

/**
 * The update site could not be reached or answered with an error.
 */
public class CommunicationException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * @param message what failed
	 * @param cause the underlying failure, may be null
	 */
	public CommunicationException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * @param message what failed
	 */
	public CommunicationException(String message) {
		super(message);
	}
}
