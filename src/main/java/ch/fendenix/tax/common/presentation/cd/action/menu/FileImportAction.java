/*
 * Shows a native open dialog titled with the menu text, starting in the configured import folder
 * and filtered to the tax file extension. The chosen file is passed to the controller's import
 * with false as the second argument. If the dialog is cancelled it returns null and nothing is
 * imported.
 */
package ch.fendenix.tax.common.presentation.cd.action.menu;

import ch.fendenix.tax.common.presentation.cd.Messages;
import ch.fendenix.tax.common.presentation.cd.TaxmeConfig;
import ch.fendenix.tax.common.presentation.cd.TaxmeController;
import ch.fendenix.tax.common.presentation.cd.action.ActionBase;
import ch.fendenix.tax.common.presentation.cd.util.TaxFileConfig;

import java.io.File;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;

/**
 * File > Import: chooses another tax file and starts a new declaration filled from it.
 */
public class FileImportAction extends ActionBase {

	/**
	 * Creates the action.
	 */
	public FileImportAction() {
		super("menu.file.import", null, "icon.menu.file.import");
	}

	@Override
	public void run() {
		TaxmeController ctrl = TaxmeController.getInstance();
		FileDialog dlg = new FileDialog(ctrl.getShell(), SWT.OPEN);
		dlg.setText(Messages.configurableTranslate("menu.file.import"));
		dlg.setFilterPath(TaxmeConfig.getImportDir().getAbsolutePath());
		// Prefixing "*" turns the configured extension into a pattern that matches any file name
		// ending in it.
		dlg.setFilterExtensions(new String[] { "*" + TaxFileConfig.getInstance().getFileNameExtension() });
		String path = dlg.open();
		if (path != null) {
			ctrl.importFile(new File(path), false);
		}
	}
}
