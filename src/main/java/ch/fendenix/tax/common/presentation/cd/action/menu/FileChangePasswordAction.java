package ch.fendenix.tax.common.presentation.cd.action.menu;

import ch.fendenix.tax.common.presentation.bd.cd.DvbTaxCdSession;
import ch.fendenix.tax.common.presentation.cd.Messages;
import ch.fendenix.tax.common.presentation.cd.TaxmeController;
import ch.fendenix.tax.common.presentation.cd.action.ActionBase;
import ch.fendenix.tax.common.presentation.cd.dialog.TaxmeInputDialog;
import ch.fendenix.tax.common.presentation.cd.util.DialogUtil;
import ch.fendenix.tax.common.transfer.failure.InvalidAuthenticationException;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.eclipse.jface.window.Window;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * File > Change password: checks the old password and saves the file with the new one (an empty
 * new password removes the protection). A declaration that was never saved is saved first.
 */
public class FileChangePasswordAction extends ActionBase {

	private static final Logger LOG = LoggerFactory.getLogger(FileChangePasswordAction.class);

	/**
	 * Creates the action.
	 */
	public FileChangePasswordAction() {
		super("menu.file.change.password");
	}

	@Override
	public void run() {
		TaxmeController ctrl = TaxmeController.getInstance();
		DvbTaxCdSession session = ctrl.getTmoCdSession();
		// the password is kept in the file, so there must be one
		if (session.getFile() == null && !ctrl.saveFileAs()) {
			return;
		}
		// Each of the three dialogs can be cancelled, and that ends the command without any
		// change.
		String oldPassword = ask("label.password.old");
		if (oldPassword == null) {
			return;
		}
		String newPassword = ask("label.password.new");
		if (newPassword == null) {
			return;
		}
		String repeated = ask("label.password.repeat");
		if (repeated == null) {
			return;
		}
		// The repeat is checked before the session sees the old password, so a mismatch never
		// reaches it.
		if (!newPassword.equals(repeated)) {
			DialogUtil.showErrorDialog("error.password.mismatch");
			return;
		}
		try {
			session.changePassword(oldPassword, newPassword);
			if (ctrl.isTempTaxfileEnabled()) {
				// the session wrote the local copy; copy it back to the user's file
				ctrl.saveFile();
			}
			DialogUtil.showInfoDialog("message.password.changed");
		} catch (InvalidAuthenticationException e) {
			// A wrong old password only shows its own message and is not logged.
			DialogUtil.showErrorDialog("error.password.wrong");
		} catch (RuntimeException e) {
			// Any other failure is logged and shown together with the exception.
			LOG.error("Changing the password failed", e);
			DialogUtil.showErrorDialog(e, "error.save.unbekannt");
		}
	}

	/**
	 * Asks for one text in a dialog titled like the menu entry and returns null on Cancel. An
	 * empty text is returned as it is; as a new password it removes the protection.
	 */
	private static @Nullable String ask(final String labelKey) {
		TaxmeInputDialog dlg = new TaxmeInputDialog(TaxmeController.getInstance().getShell(),
			Messages.configurableTranslate("menu.file.change.password"), Messages.configurableTranslate(labelKey), null,
			null);
		return dlg.open() == Window.OK ? dlg.getValue() : null;
	}
}
