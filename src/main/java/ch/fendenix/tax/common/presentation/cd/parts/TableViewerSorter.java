package ch.fendenix.tax.common.presentation.cd.parts;

import ch.fendenix.tax.common.presentation.cd.items.ITableRow;
import ch.fendenix.tax.common.presentation.cd.items.IValueItem;

import java.text.Collator;

import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

/**
 * Sorts the rows of a read-only table by the sort column and direction set on the table (see the
 * sort listener of {@link TablePart}); without a sort column the rows keep their order.
 */
@SuppressWarnings("deprecation")
public class TableViewerSorter extends ViewerSorter {

	private final TableViewer tableViewer;

	/**
	 * @param tableViewer the viewer whose table holds the sort column
	 */
	public TableViewerSorter(TableViewer tableViewer) {
		super(Collator.getInstance());
		this.tableViewer = tableViewer;
	}

	@Override
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public int compare(Viewer viewer, Object e1, Object e2) {
		Table table = tableViewer.getTable();
		TableColumn column = table.getSortColumn();
		// Without a sort column every pair compares equal.
		if (column == null || !(e1 instanceof ITableRow) || !(e2 instanceof ITableRow)) {
			return 0;
		}
		// This is the table column index; getCell maps it to the cell index for each kind of row.
		int index = table.indexOf(column);
		Object c1 = TableLabelProvider.getCell((ITableRow) e1, index);
		Object c2 = TableLabelProvider.getCell((ITableRow) e2, index);
		Object v1 = c1 instanceof IValueItem ? ((IValueItem) c1).getValue() : null;
		Object v2 = c2 instanceof IValueItem ? ((IValueItem) c2).getValue() : null;
		int result;
		if (v1 == null || v2 == null) {
			// empty values first
			result = v1 == null ? (v2 == null ? 0 : -1) : 1;
		} else if (v1 instanceof Comparable && v1.getClass() == v2.getClass() && !(v1 instanceof String)) {
			// Values of the same class, other than strings, compare by their natural order, e.g.
			// numbers by amount; strings and mixed classes fall back to the collated rendered
			// text.
			result = ((Comparable) v1).compareTo(v2);
		} else {
			// Both cells are IValueItem here, because both values are non-null.
			result = getComparator().compare(((IValueItem) c1).getRenderedValue(), ((IValueItem) c2).getRenderedValue());
		}
		// Descending order reverses every result, so empty values then come last.
		return table.getSortDirection() == SWT.DOWN ? -result : result;
	}
}
