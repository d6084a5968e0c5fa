package ch.fendenix.tax.common.presentation.cd.action.menu;

import ch.fendenix.tax.common.presentation.cd.TaxmeController;
import ch.fendenix.tax.common.presentation.cd.action.ActionBase;

/**
 * File > Exit: closes the main window; the close listener asks to save and stores the configuration.
 */
public class FileExitAction extends ActionBase {

	/**
	 * Creates the action.
	 */
	public FileExitAction() {
		super("menu.file.exit", null, "icon.menu.file.exit");
	}

	@Override
	public void run() {
		// This only closes the window; saving and storing the configuration happen in its close
		// listener.
		TaxmeController.getInstance().close();
	}
}
