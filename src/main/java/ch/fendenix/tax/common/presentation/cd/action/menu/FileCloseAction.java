package ch.fendenix.tax.common.presentation.cd.action.menu;

import ch.fendenix.tax.common.presentation.cd.TaxmeController;
import ch.fendenix.tax.common.presentation.cd.action.ActionBase;

/**
 * File > Close: closes the declaration (after asking to save) and shows the welcome page.
 */
public class FileCloseAction extends ActionBase {

	/**
	 * Creates the action.
	 */
	public FileCloseAction() {
		super("menu.file.close", null, "icon.menu.file.close");
	}

	@Override
	public void run() {
		// The controller asks to save and shows the welcome page.
		TaxmeController.getInstance().closeFile();
	}
}
