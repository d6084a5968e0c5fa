package ch.fendenix.tax.common.presentation.cd.action;

import ch.fendenix.tax.common.presentation.cd.TaxmeConfig;
import ch.fendenix.tax.common.presentation.cd.util.DialogUtil;
import ch.fendenix.tax.common.presentation.cd.util.LaunchUtil;

/**
 * Opens a document (e.g. a law text) of the documents directory with the program of the system.
 */
public class DocumentAction extends ActionBase {

	private final String file;
	private final boolean translate;

	/**
	 * @param nlsKey the resource key of the menu text
	 * @param file the file name in the documents directory
	 * @param translate whether the file lies in the directory of the current language
	 */
	public DocumentAction(final String nlsKey, final String file, final boolean translate) {
		// There is no keyboard shortcut; the menu shows the file icon.
		super(nlsKey, null, "icon.menu.file.show");
		this.file = file;
		this.translate = translate;
	}

	@Override
	public void run() {
		// The path is a plain concatenation, so the directory returned must end with a separator.
		// A failed launch only shows an error dialog.
		if (!LaunchUtil.launch(TaxmeConfig.getDocumentDir(translate) + file)) {
			DialogUtil.showErrorDialog("documents.action.error");
		}
	}
}
