// Stand-in for the maker's library (ch.fendenix.lib.resource.construct), written from its callers in this program.
package ch.fendenix.lib.resource.construct;

/**
 * Checked failure while constructing an object from a resource, e.g. an engine from a malformed model.
 */
public class ConstructionException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * @param message the description of the failure
	 */
	public ConstructionException(String message) {
		super(message);
	}

	/**
	 * @param message the description of the failure
	 * @param cause the underlying failure
	 */
	public ConstructionException(String message, Throwable cause) {
		super(message, cause);
	}
}
