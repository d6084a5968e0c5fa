package ch.fendenix.tax.common.presentation.cd.action;

import ch.fendenix.tax.common.presentation.cd.TaxmeController;
import ch.fendenix.tax.common.presentation.cd.items.ITableRow;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;

/**
 * Action for the edit button of a table: opens the entry page of the selected row.
 */
public class ButtonEditAction extends ActionBase {

	/**
	 * Initialize action.
	 */
	public ButtonEditAction() {
		super("label.button.edit");
	}

	@Override
	public void run(final Object data) {
		TableViewer tableViewer = (TableViewer) data;
		StructuredSelection selection = (StructuredSelection) tableViewer.getSelection();
		// Returns before the snapshot, so an empty selection leaves the model and the page
		// unchanged.
		if (selection.isEmpty()) {
			return;
		}
		// Taken before navigating, so cancelling the entry page restores this state.
		TaxmeController.getInstance().createModelSnapshot();
		// With several rows selected, only the first is edited.
		ITableRow row = (ITableRow) selection.getFirstElement();
		TaxmeController.getInstance().setDataModelKey(row.getDmkTableEntry());
	}
}
