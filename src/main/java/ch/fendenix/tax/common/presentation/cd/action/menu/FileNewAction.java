package ch.fendenix.tax.common.presentation.cd.action.menu;

import ch.fendenix.tax.common.presentation.cd.TaxmeController;
import ch.fendenix.tax.common.presentation.cd.action.ActionBase;

/**
 * File > New: starts an empty declaration (after asking to save the open one).
 */
public class FileNewAction extends ActionBase {

	/**
	 * Creates the action.
	 */
	public FileNewAction() {
		super("menu.file.new", "Ctrl+N", "icon.menu.file.new");
	}

	@Override
	public void run() {
		// A null file starts an empty declaration; the controller asks to save the open one first.
		TaxmeController.getInstance().openFile(null, false);
	}
}
