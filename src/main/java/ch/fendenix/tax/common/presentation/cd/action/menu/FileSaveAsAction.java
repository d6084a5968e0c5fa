package ch.fendenix.tax.common.presentation.cd.action.menu;

import ch.fendenix.tax.common.presentation.cd.TaxmeController;
import ch.fendenix.tax.common.presentation.cd.action.ActionBase;

/**
 * File > Save as: saves the declaration under a new name.
 */
public class FileSaveAsAction extends ActionBase {

	/**
	 * Creates the action.
	 */
	public FileSaveAsAction() {
		super("menu.file.save.as", null, "icon.menu.file.save.as");
	}

	@Override
	public void run() {
		// Whether the file was saved is not needed here.
		TaxmeController.getInstance().saveFileAs();
	}
}
