package ch.fendenix.tax.common.transfer.dto;

/**
 * Names a data-model key that is read from persistence.
 */
public class PersistenceReadDTO {

	private final String dmk;

	/**
	 * @param dmk the data-model key
	 */
	public PersistenceReadDTO(String dmk) {
		// Kept as given, without a check for null.
		this.dmk = dmk;
	}
}
