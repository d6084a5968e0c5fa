package ch.fendenix.tax.common.presentation.cd.dialog;

import ch.fendenix.tax.common.presentation.cd.Messages;

import java.net.PasswordAuthentication;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Asks for the proxy's user name and password, and whether to store them.
 */
public class AuthenticationDialog extends TaxmeTitleAreaDialog {

	private Text userText;

	private Text passwordText;

	private Button saveButton;

	/** Kept after close, when the fields are gone. */
	private @Nullable PasswordAuthentication authentication;

	private boolean saveSelected;

	/**
	 * @param parentShell the parent shell, may be null
	 */
	public AuthenticationDialog(@Nullable Shell parentShell) {
		super(parentShell);
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(Messages.configurableTranslate("title.proxy.auth"));
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		setTitle(Messages.configurableTranslate("title.proxy.auth"));
		setMessage(Messages.configurableTranslate("label.proxy.auth.message"));
		Composite panel = new Composite(parent, SWT.NONE);
		// Two columns, a label and a field per row; the store check box spans both.
		panel.setLayout(new GridLayout(2, false));
		panel.setLayoutData(new GridData(GridData.FILL_BOTH));

		new Label(panel, SWT.NONE).setText(Messages.configurableTranslate("label.proxy.auth.user"));
		userText = new Text(panel, SWT.BORDER);
		userText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		new Label(panel, SWT.NONE).setText(Messages.configurableTranslate("label.proxy.auth.password"));
		// The password style masks the input.
		passwordText = new Text(panel, SWT.BORDER | SWT.PASSWORD);
		passwordText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		saveButton = new Button(panel, SWT.CHECK);
		saveButton.setText(Messages.configurableTranslate("label.proxy.auth.save"));
		GridData span = new GridData();
		span.horizontalSpan = 2;
		saveButton.setLayoutData(span);

		// Filled from the credentials set before the dialog opens. Setting them later does not
		// change the fields.
		if (authentication != null) {
			userText.setText(authentication.getUserName());
			// The password is copied from the char array into the text field.
			passwordText.setText(new String(authentication.getPassword()));
		}
		saveButton.setSelection(saveSelected);
		return panel;
	}

	@Override
	protected void okPressed() {
		// Read here, before super closes the dialog and disposes the fields. After Cancel, the
		// credentials and the store flag stay as they were set, or null.
		authentication = new PasswordAuthentication(userText.getText(), passwordText.getText().toCharArray());
		saveSelected = saveButton.getSelection();
		super.okPressed();
	}

	/**
	 * @param authentication the credentials shown at first
	 */
	public void setAuthentication(PasswordAuthentication authentication) {
		// Must be called before the dialog opens to show in the fields.
		this.authentication = authentication;
	}

	/**
	 * @return the credentials entered (after OK), or those set before
	 */
	public @Nullable PasswordAuthentication getAuthentication() {
		return authentication;
	}

	/**
	 * @param saveSelected whether "store" is checked at first
	 */
	public void setSaveSelected(boolean saveSelected) {
		this.saveSelected = saveSelected;
	}

	/**
	 * @return whether the credentials are to be stored
	 */
	public boolean isSaveSelected() {
		return saveSelected;
	}
}
