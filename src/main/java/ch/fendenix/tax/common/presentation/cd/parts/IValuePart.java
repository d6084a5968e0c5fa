package ch.fendenix.tax.common.presentation.cd.parts;

import ch.fendenix.tax.common.presentation.cd.items.IValueItem;

/**
 * A part that shows and edits one value item.
 */
public interface IValuePart {

	/**
	 * Shows the given item; called for a new part and again for a reused one.
	 *
	 * @param item the value item
	 */
	void init(IValueItem item);

	/**
	 * Lets the part be moved and resized in the GUI edit mode.
	 */
	void makeGuiEditable();
}
