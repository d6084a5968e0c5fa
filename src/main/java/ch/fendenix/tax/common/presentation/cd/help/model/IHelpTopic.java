package ch.fendenix.tax.common.presentation.cd.help.model;

import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A node of the help tree: a root (one tab of the help window) or an item below it.
 */
public interface IHelpTopic {

	/**
	 * @return the child items, the live list in display order
	 */
	List<HelpItem> getItems();

	/**
	 * @return the parent node; a root has none
	 */
	@Nullable IHelpTopic getParent();
}
