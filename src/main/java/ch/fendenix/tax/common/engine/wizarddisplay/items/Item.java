package ch.fendenix.tax.common.engine.wizarddisplay.items;

/**
 * Holder of the layout constants of wizard display items.
 */
public final class Item {

	/**
	 * Private so the class only groups the layout enum and is never instantiated.
	 */
	private Item() {
	}

	/**
	 * How the parts of an item (e.g. the buttons of a radio group) are laid out.
	 */
	public enum Layout {
		/** Side by side. */
		HORIZONTAL,
		/** One below the other. */
		VERTICAL
	}
}
