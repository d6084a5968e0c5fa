package ch.fendenix.tax.common.presentation.cd.action;

import ch.fendenix.tax.common.presentation.cd.TaxmeController;
import ch.fendenix.tax.common.presentation.cd.items.ITableRow;
import ch.fendenix.tax.common.presentation.cd.util.DialogUtil;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;

/**
 * Action for the delete button.
 */
public class ButtonDeleteAction extends ActionBase {
	/** String message to confirm dialog, will be translated. */
	private final String confirmMsgKey;

	/**
	 * Constructs the action.
	 * @param warningMsgKey may be null <code>String</code>: String message to confirm dialog, will be translated.
	 */
	public ButtonDeleteAction(final String warningMsgKey) {
		super("label.button.delete");
		confirmMsgKey = warningMsgKey;
	}

	/**
	 * Constructs the action.
	 */
	public ButtonDeleteAction() {
		this(null);
	}

	@Override
	public void run(final Object data) {
		// The data must be the TableViewer with the rows; anything else fails on the cast.
		TableViewer tableViewer = (TableViewer) data;
		StructuredSelection selection = (StructuredSelection) tableViewer.getSelection();
		if (selection.isEmpty()) {
			return;
		}
		// Without a confirm key the row is deleted without asking.
		if (confirmMsgKey == null || DialogUtil.showConfirmDialog(confirmMsgKey)) {
			// Only the first selected row is deleted, even if more are selected.
			ITableRow rowItemDTO = (ITableRow) selection.getFirstElement();
			String toDelete = rowItemDTO.getDmkTableEntry();
			TaxmeController.getInstance().getTmoCdSession().delete(toDelete);
			// Refreshes the UI after the session has changed.
			TaxmeController.getInstance().update();
		}
	}

	public String getConfirmMsgKey() {
		return confirmMsgKey;
	}
}
