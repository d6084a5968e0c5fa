package ch.fendenix.tax.common.presentation.cd.parts;

import ch.fendenix.tax.common.presentation.cd.items.ITableItem;

/**
 * A part that shows a table item.
 */
public interface ITablePart {

	/**
	 * Shows the given table; called for a new part and again for a reused one.
	 *
	 * @param tableItem the table item
	 */
	void init(ITableItem tableItem);
}
