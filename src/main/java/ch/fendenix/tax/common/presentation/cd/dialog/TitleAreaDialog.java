package ch.fendenix.tax.common.presentation.cd.dialog;

import ch.fendenix.tax.common.presentation.cd.Messages;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

public class TitleAreaDialog extends org.eclipse.jface.dialogs.TitleAreaDialog {
    public TitleAreaDialog(Shell shell) {
        super(shell);
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // OK is the default button; Cancel is not.
        createButton(parent, IDialogConstants.OK_ID, Messages
            .translate("label.button.ok"), true);
        createButton(parent, IDialogConstants.CANCEL_ID, Messages
            .translate("label.button.cancel"), false);
    }

    @Override
    public boolean close() {
        // Redraw the shell before super.close() closes and disposes it.
        getShell().redraw();
        return super.close();
    }

}
