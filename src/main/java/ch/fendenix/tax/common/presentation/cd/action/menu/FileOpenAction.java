package ch.fendenix.tax.common.presentation.cd.action.menu;

import ch.fendenix.tax.common.presentation.cd.TaxmeConfig;
import ch.fendenix.tax.common.presentation.cd.TaxmeController;
import ch.fendenix.tax.common.presentation.cd.action.ActionBase;
import ch.fendenix.tax.common.presentation.cd.util.DialogUtil;

import java.io.File;

/**
 * File > Open: chooses a tax file and opens it. The chosen folder is remembered for the next time.
 */
public class FileOpenAction extends ActionBase {

	/** Configuration key of the folder of the last opened file. */
	public static final String LAST_OPEN_DIR_KEY = "lastopen.dir";

	/**
	 * Creates the action.
	 */
	public FileOpenAction() {
		super("menu.file.open", "Ctrl+O", "icon.menu.file.open");
	}

	@Override
	public void run() {
		String path = DialogUtil.showOpenfileDialog(LAST_OPEN_DIR_KEY);
		// null after Cancel.
		if (path == null) {
			return;
		}
		File file = new File(path);
		// The folder is remembered only when the path has one, so a bare file name keeps the last
		// folder.
		if (file.getParent() != null) {
			TaxmeConfig.setValue(LAST_OPEN_DIR_KEY, file.getParent());
		}
		TaxmeController.getInstance().openFile(file, false);
	}
}
