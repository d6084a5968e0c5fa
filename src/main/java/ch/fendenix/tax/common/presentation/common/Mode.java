package ch.fendenix.tax.common.presentation.common;

/**
 * The edit mode of the main window: the guided wizard or the expert forms.
 */
public enum Mode {

	/** Guided input page by page. */
	WIZARD(1),
	/** Input on images of the official forms. */
	EXPERT(2);

	private final int id;

	Mode(int id) {
		this.id = id;
	}

	/**
	 * @return the id stored in the configuration ({@code view.mode}) and used in config keys; never 0
	 */
	public int getId() {
		return id;
	}

	/**
	 * @param id a mode id as returned by {@link #getId()}
	 * @param dflt the mode to return when no mode has this id (e.g. 0 for a missing config value)
	 * @return the mode with the given id, else {@code dflt}
	 */
	public static Mode forId(int id, Mode dflt) {
		// An unknown id, such as 0 for a missing config value, matches no constant and falls
		// through to dflt.
		for (Mode mode : values()) {
			if (mode.id == id) {
				return mode;
			}
		}
		return dflt;
	}
}
