// Stand-in for the maker's update library, written from the callers in the product code.
package ch.fendenix.lib.update.exception;

/**
 * The version configuration is missing or cannot be read or written.
 */
public class ConfigurationException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * @param message what failed
	 * @param cause the underlying failure, may be null
	 */
	public ConfigurationException(String message, Throwable cause) {
		super(message, cause);
	}
}
