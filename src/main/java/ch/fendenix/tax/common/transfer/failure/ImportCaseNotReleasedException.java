package ch.fendenix.tax.common.transfer.failure;

/**
 * Thrown when an imported case is not released for changes.
 */
public class ImportCaseNotReleasedException extends Exception {

	/**
	 * Only the default constructor exists, so the message and cause are null.
	 */
	private static final long serialVersionUID = 1L;
}
