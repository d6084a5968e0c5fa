package ch.fendenix.tax.common.presentation.cd.action.menu;

import ch.fendenix.tax.common.presentation.cd.TaxmeController;
import ch.fendenix.tax.common.presentation.cd.action.ActionBase;
import ch.fendenix.tax.common.presentation.common.Mode;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Edit > Undo: undoes the last change and shows the page where it happened.
 */
public class EditUndoAction extends ActionBase {

	/**
	 * Creates the action.
	 */
	public EditUndoAction() {
		super("menu.edit.undo", "Ctrl+Z", "icon.menu.edit.undo");
	}

	@Override
	public void run() {
		TaxmeController ctrl = TaxmeController.getInstance();
		// The key that undo returns may be null; show handles that.
		show(ctrl, ctrl.getTmoCdSession().undo());
	}

	/**
	 * Shows the result of an undo or redo: in the wizard the page of the changed key, otherwise
	 * the current page again.
	 *
	 * @param ctrl the controller
	 * @param dmk key where the change happened, may be null
	 */
	static void show(final TaxmeController ctrl, @Nullable final String dmk) {
		// The page changes only in the wizard and only to a different, non-null key. In every
		// other case the current page stays and is redrawn.
		if (ctrl.getMode() == Mode.WIZARD && dmk != null && !dmk.equals(ctrl.getDataModelKey())) {
			ctrl.setDataModelKey(dmk);
		} else {
			ctrl.update();
		}
	}
}
