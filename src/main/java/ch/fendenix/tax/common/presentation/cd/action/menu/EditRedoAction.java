package ch.fendenix.tax.common.presentation.cd.action.menu;

import ch.fendenix.tax.common.presentation.cd.TaxmeController;
import ch.fendenix.tax.common.presentation.cd.action.ActionBase;

/**
 * Edit > Redo: redoes the last undone change and shows the page where it happened.
 */
public class EditRedoAction extends ActionBase {

	/**
	 * Creates the action.
	 */
	public EditRedoAction() {
		super("menu.edit.redo", "Ctrl+Y", "icon.menu.edit.redo");
	}

	@Override
	public void run() {
		TaxmeController ctrl = TaxmeController.getInstance();
		// Page handling is shared with undo. When the key of the redone change is null, the
		// current page is redrawn.
		EditUndoAction.show(ctrl, ctrl.getTmoCdSession().redo());
	}
}
