package ch.fendenix.tax.common.transfer.failure;

import java.io.IOException;

/**
 * Thrown when a tax file is readable as a file but its content cannot be decoded.
 */
public class TaxFileCorruptedException extends IOException {

	private static final long serialVersionUID = 1L;

	/**
	 * @param message the description of the failure
	 */
	public TaxFileCorruptedException(String message) {
		// As an IOException it is caught by any catch of IOException. Catch it first to tell
		// corrupt content from read failures.
		super(message);
	}

	/**
	 * @param message the description of the failure
	 * @param cause the underlying failure
	 */
	public TaxFileCorruptedException(String message, Throwable cause) {
		super(message, cause);
	}
}
