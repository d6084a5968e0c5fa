package ch.fendenix.tax.common.presentation.cd.help.event;

import ch.fendenix.tax.common.presentation.cd.help.model.HelpItem;
import ch.fendenix.tax.common.presentation.cd.help.model.HelpRoot;

/**
 * Told when a help item or root changes. The property is "name", "topic", "add", "move" or
 * "delete".
 */
public interface IModelChangedListener {

	/**
	 * @param item the item that changed
	 * @param property what changed
	 */
	void refreshView(HelpItem item, String property);

	/**
	 * @param root the root that changed
	 * @param property what changed
	 */
	void refreshView(HelpRoot root, String property);
}
