package ch.fendenix.tax.common.presentation.cd.dialog;

import ch.fendenix.tax.common.presentation.cd.Messages;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

/**
 * Input dialog for a password: the input is masked and the buttons are translated.
 * {@code open()} returns 0 for OK; {@code getValue()} gives the input.
 */
public class TaxmeInputDialog extends InputDialog {

	/**
	 * @param parentShell parent shell
	 * @param dialogTitle translated title
	 * @param dialogMessage translated message
	 * @param initialValue initial input, may be null
	 * @param validator validator, may be null
	 */
	public TaxmeInputDialog(@Nullable final Shell parentShell, @Nullable final String dialogTitle,
		@Nullable final String dialogMessage, @Nullable final String initialValue,
		@Nullable final IInputValidator validator) {
		super(parentShell, dialogTitle, dialogMessage, initialValue, validator);
	}

	@Override
	protected int getInputTextStyle() {
		// PASSWORD is added to the base style flags, so the input is masked and the other flags
		// stay.
		return super.getInputTextStyle() | SWT.PASSWORD;
	}

	@Override
	protected void createButtonsForButtonBar(final Composite parent) {
		// The buttons exist only after the superclass has made them, so they are relabelled here
		// with the application's translations.
		super.createButtonsForButtonBar(parent);
		getButton(IDialogConstants.OK_ID).setText(Messages.configurableTranslate("label.button.ok"));
		getButton(IDialogConstants.CANCEL_ID).setText(Messages.configurableTranslate("label.button.cancel"));
	}
}
