package ch.fendenix.tax.common.presentation.cd.dialog;

import ch.fendenix.tax.common.presentation.cd.Messages;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * Tells that the update check at startup could not reach the update site. OK retries; a check box
 * decides whether this dialog is shown again.
 */
public class UpdateCommunicationErrorDialog extends TaxmeTitleAreaDialog {

	/**
	 * Null until the dialog area is made, and disposed after close.
	 */
	private Button showAgain;

	/** Kept after close, when the check box is gone. */
	private boolean showStartupUpdateErrorView = true;

	/**
	 * @param parentShell the parent shell, may be null
	 */
	public UpdateCommunicationErrorDialog(@Nullable Shell parentShell) {
		super(parentShell);
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(Messages.configurableTranslate("title.update.error.communication"));
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		setTitle(Messages.configurableTranslate("title.update.error.communication"));
		setMessage(Messages.configurableTranslate("label.update.error.communication.message"));
		Composite panel = new Composite(parent, SWT.NONE);
		panel.setLayout(new GridLayout(1, false));
		panel.setLayoutData(new GridData(GridData.FILL_BOTH));
		showAgain = new Button(panel, SWT.CHECK);
		showAgain.setText(Messages.configurableTranslate("label.update.error.communication.show"));
		// The check box starts from the kept value, which is true until the user unticks it.
		showAgain.setSelection(showStartupUpdateErrorView);
		return panel;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// OK is labelled as retry, so open() returns OK_ID when the user wants another try.
		createButton(parent, IDialogConstants.OK_ID, Messages.configurableTranslate("label.button.retry"), true);
		createButton(parent, IDialogConstants.CANCEL_ID, Messages.configurableTranslate("label.button.cancel"), false);
	}

	@Override
	public boolean close() {
		// The selection is read before super.close disposes the widgets. The guard covers a close
		// before the area was made, or after disposal.
		if (showAgain != null && !showAgain.isDisposed()) {
			showStartupUpdateErrorView = showAgain.getSelection();
		}
		return super.close();
	}

	/**
	 * @return whether the dialog is to be shown after the next failed startup check
	 */
	public boolean isShowStartupUpdateErrorView() {
		// Stays true if the dialog was never opened.
		return showStartupUpdateErrorView;
	}
}
