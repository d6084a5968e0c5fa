package ch.fendenix.tax.common.presentation.cd.parts;

import ch.fendenix.tax.common.presentation.cd.items.ITableItem;

import org.eclipse.jface.viewers.IStructuredContentProvider;

/**
 * Supplies the rows of a read-only table (an {@link ITableItem} as input), without the empty row.
 */
public class TableContentProvider implements IStructuredContentProvider {

	@Override
	public Object[] getElements(Object input) {
		// Any other input, or a table whose rows are null, gives no elements.
		if (input instanceof ITableItem && ((ITableItem) input).getRows() != null) {
			return ((ITableItem) input).getRows().toArray();
		}
		return new Object[0];
	}
}
