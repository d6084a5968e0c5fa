package ch.fendenix.tax.common.presentation.cd.action;

import ch.fendenix.tax.common.presentation.cd.TaxmeController;
import ch.fendenix.tax.common.presentation.cd.items.ITableItem;
import ch.fendenix.tax.common.presentation.cd.items.ITableRow;

import org.eclipse.jface.viewers.TableViewer;

/**
 * Action for the add button of a table: opens the entry page of a new row.
 */
public class ButtonAddAction extends ActionBase {

	/**
	 * Initialize action.
	 */
	public ButtonAddAction() {
		super("label.button.add");
	}

	@Override
	public void run(final Object data) {
		// data must be the table's TableViewer with an ITableItem as input; anything else fails
		// the casts.
		TableViewer tableViewer = (TableViewer) data;
		ITableItem table = (ITableItem) tableViewer.getInput();
		ITableRow emptyRow = table.getEmptyRow();
		// Without an empty row there is nothing to add, and no snapshot is taken.
		if (emptyRow == null) {
			return;
		}
		// the entry page can be left with cancel, which restores this snapshot
		TaxmeController.getInstance().createModelSnapshot();
		TaxmeController.getInstance().setDataModelKey(emptyRow.getDmkTableEntry());
	}
}
