package ch.fendenix.tax.common.presentation.cd.action.menu;

import ch.fendenix.tax.common.presentation.cd.TaxmeController;
import ch.fendenix.tax.common.presentation.cd.action.ActionBase;

/**
 * File > Save: saves the declaration (Save As when it has no file yet).
 */
public class FileSaveAction extends ActionBase {

	/**
	 * Creates the action.
	 */
	public FileSaveAction() {
		super("menu.file.save", "Ctrl+S", "icon.menu.file.save");
	}

	@Override
	public void run() {
		// The controller falls back to Save As when the declaration has no file yet.
		TaxmeController.getInstance().saveFile();
	}
}
