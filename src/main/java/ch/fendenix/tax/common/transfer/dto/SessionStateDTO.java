package ch.fendenix.tax.common.transfer.dto;

/**
 * The state of a session (3 = open for changes).
 */
public class SessionStateDTO {

	private final int state;

	/**
	 * @param state the state code
	 */
	public SessionStateDTO(int state) {
		// Kept as given; only 3 has a meaning documented here.
		this.state = state;
	}

	/**
	 * @return the state code
	 */
	public int getState() {
		return state;
	}
}
