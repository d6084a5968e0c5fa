package ch.fendenix.tax.common.presentation.cd.dialog;

import ch.fendenix.tax.common.presentation.cd.Messages;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

/**
 * Wrapper fuer die TitleAreaDialogs, damit nicht jeder Dialog die OK/Abbrechen-Buttons
 * selbst erzeugen muss
 */
public abstract class TaxmeTitleAreaDialog extends TitleAreaDialog {

	public TaxmeTitleAreaDialog(Shell parent) {
		super(parent);
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// OK is created as the default button, so Enter confirms the dialog; Cancel keeps the
		// standard CANCEL_ID so closing via Escape maps to the same code.
		createButton(parent, IDialogConstants.OK_ID, Messages.configurableTranslate("label.button.ok"), true);
		createButton(parent, IDialogConstants.CANCEL_ID, Messages.configurableTranslate("label.button.cancel"), false);
	}

	/**
	 * Zeichnet die Shell vor dem Schliessen neu
	 */
	@Override
	public boolean close() {
		// The redraw is requested before super.close(), because the shell is disposed afterwards
		// and getShell() would then no longer be usable.
		getShell().redraw();
		return super.close();
	}
}
