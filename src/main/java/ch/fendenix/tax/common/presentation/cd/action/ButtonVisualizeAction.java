/*
 * Handles the visualize button for a table. data must be the TableViewer. A model snapshot is
 * always taken, and then, if a row is selected, the first selected row's entry becomes the
 * controller's data model key.
 */
package ch.fendenix.tax.common.presentation.cd.action;

import ch.fendenix.tax.common.presentation.cd.TaxmeController;
import ch.fendenix.tax.common.presentation.cd.items.ITableRow;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;

/**
 * Action for the visualize button.
 */
public class ButtonVisualizeAction extends ActionBase {
	/**
	 * Initialize action.
	 */
	public ButtonVisualizeAction() {
		super("label.button.visualize");
	}

	@Override
	public void run(final Object data) {
		TableViewer tableViewer = (TableViewer) data;
		// The snapshot is taken before the selection check, so it happens even when no row is
		// selected.
		TaxmeController.getInstance().createModelSnapshot();
		StructuredSelection selection = (StructuredSelection) tableViewer.getSelection();
		if (selection.isEmpty()) {
			return;
		}
		ITableRow rowItemDTO = (ITableRow) selection.getFirstElement();
		String newDMK = rowItemDTO.getDmkTableEntry();
		TaxmeController.getInstance().setDataModelKey(newDMK);
	}

}
