package ch.fendenix.tax.common.presentation.cd.action.menu;

import ch.fendenix.tax.common.presentation.cd.TaxmeController;

import java.io.File;

import org.eclipse.jface.action.Action;

/**
 * Entry of the file history in the File menu: shows the file name (the path as tool tip) and
 * opens the file again.
 */
public class FileHistoryOpenAction extends Action {

	private final File file;

	/**
	 * @param file file of the history entry
	 */
	public FileHistoryOpenAction(final File file) {
		// The menu shows only the name, and the full path goes into the tool tip so equal names
		// can be told apart.
		super(file.getName());
		this.file = file;
		setToolTipText(file.getAbsolutePath());
	}

	@Override
	public void run() {
		TaxmeController.getInstance().openFile(file, false);
	}
}
