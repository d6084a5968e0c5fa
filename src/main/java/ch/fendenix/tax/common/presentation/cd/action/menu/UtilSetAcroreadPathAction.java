/*
 * Lets the user choose a file in an SWT open dialog, starting at the configured acroread path, and
 * saves the choice with its use flag switched on.
 */
package ch.fendenix.tax.common.presentation.cd.action.menu;

import ch.fendenix.tax.common.presentation.cd.TaxmeConfig;
import ch.fendenix.tax.common.presentation.cd.TaxmeController;
import ch.fendenix.tax.common.presentation.cd.action.ActionBase;

import java.io.File;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;

public class UtilSetAcroreadPathAction extends ActionBase {

	public UtilSetAcroreadPathAction() {
		super("menu.acroread.path");
	}

	@Override
	public void run() {
		final FileDialog dlg = new FileDialog(TaxmeController.getInstance().getShell(), SWT.OPEN);

		final File oldPath = new File(TaxmeConfig.getString("acroread.path"));
		if (oldPath.exists()) {
			final File parent = oldPath.getParentFile();
			// A bare file name has no parent, so no start folder is set.
			if (parent != null)
				dlg.setFilterPath(parent.getAbsolutePath());
			dlg.setFileName(oldPath.getName());
		}
		final String fileName = dlg.open();

		// Null means the dialog was cancelled, and the settings stay as they were.
		if (fileName != null) {
			TaxmeConfig.setValue("acroread.path.use", "true");
			TaxmeConfig.setValue("acroread.path", fileName);
		}
	}
}
