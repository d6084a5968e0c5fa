package ch.fendenix.tax.common.presentation.common.imports;

/**
 * Values could not be imported into a data model.
 */
public class ImportException extends Exception {

	/**
	 * Exceptions are serializable; the fixed id keeps the serial form stable.
	 */
	private static final long serialVersionUID = 1L;
}
