package ch.fendenix.tax.common.presentation.cd.dialog;

import ch.fendenix.tax.common.presentation.cd.Messages;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

/**
 * Dialog that takes its shell title and Cancel label from Messages instead of the JFace defaults.
 */
public class ProgressMonitorDialog extends org.eclipse.jface.dialogs.ProgressMonitorDialog {

    public ProgressMonitorDialog(Shell shell) {
        super(shell);
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText(Messages.translate("title.progress.monitor"));
    }

    @Override
    protected void createCancelButton(Composite parent) {
        cancel = createButton(parent, IDialogConstants.CANCEL_ID, Messages
            .translate("label.button.cancel"), true);
        // Reuse the arrow cursor if one already exists, so only one cursor is created.
        if (arrowCursor == null) {
            arrowCursor = new Cursor(cancel.getDisplay(), SWT.CURSOR_ARROW);
        }
        cancel.setCursor(arrowCursor);
        // Apply the stored enable flag to the newly created button so it matches the current
        // state.
        setOperationCancelButtonEnabled(enableCancelButton);
    }

}
