package ch.fendenix.tax.common.presentation.cd.action.menu;

import ch.fendenix.tax.common.presentation.cd.TaxmeController;
import ch.fendenix.tax.common.presentation.cd.action.ActionBase;

/**
 * Toolbar (with {@code -Dmodel.reload.enabled=true}): merges the model from its sources, reloads it
 * and reopens the open file at the same place.
 */
public class UtilReloadModelAction extends ActionBase {

	/**
	 * Creates the action.
	 */
	public UtilReloadModelAction() {
		super("menu.util.model.reload", null, "icon.menu.util.model.reload");
	}

	@Override
	public void run() {
		// The controller does the merge, the reload and the reopening at the same place.
		TaxmeController.getInstance().reloadModel();
	}
}
