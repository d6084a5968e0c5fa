package ch.fendenix.tax.common.presentation.cd.action.menu;

import ch.fendenix.tax.common.presentation.cd.TaxmeConfig;
import ch.fendenix.tax.common.presentation.cd.action.ActionBase;

/**
 * Toolbar (with {@code -Dmodel.gui.edit.enabled=true}): writes the positions and sizes changed in
 * the expert forms to the GUI edits file.
 */
public class SaveGuiEditAction extends ActionBase {

	/**
	 * Creates the action.
	 */
	public SaveGuiEditAction() {
		super("menu.util.save.gui.edits", null, "icon.menu.util.save.gui.edits");
	}

	@Override
	public void run() {
		// Only the edited positions and sizes held by the configuration are written.
		TaxmeConfig.storeGuiEdits();
	}
}
