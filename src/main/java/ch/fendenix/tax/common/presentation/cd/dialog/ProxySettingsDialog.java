/*
 * Edits a ProxyConfig: a check box turns the proxy on, two radio buttons choose between system
 * settings and a custom host and port, and two text fields hold the host and port.
 * createDialogArea fills the widgets from the initial configuration and calls setFieldsState, and
 * a listener runs it again whenever the check box or the system radio changes, so the fields take
 * input only when the proxy is on and custom settings are chosen. okPressed parses the port,
 * builds a new ProxyConfig from the widget states and closes the dialog. getNewProxyConfig returns
 * that config, or null when the dialog was cancelled or OK was refused.
 */
package ch.fendenix.tax.common.presentation.cd.dialog;

import ch.fendenix.tax.common.presentation.cd.Messages;
import ch.fendenix.tax.common.presentation.cd.TaxmeConfig;
import ch.fendenix.tax.common.presentation.cd.util.DialogUtil;
import ch.fendenix.tax.common.presentation.cd.util.ProxyConfig;
import ch.fendenix.tax.common.presentation.cd.widgets.TaxmeButton;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * "Proxy settings" dialog.
 */
public class ProxySettingsDialog extends TaxmeTitleAreaDialog {
	private Button systemSettingsBtn;
	private Button customSettingsBtn;
	private Button buttonEnabled;
	private Text textHost;
	private Text textPort;

	/**
	 * Supplies the starting widget values and the fallback port in okPressed; it is never
	 * replaced.
	 */
	private final ProxyConfig initialConfig;
	/**
	 * Stays null until okPressed gets past the port check.
	 */
	private ProxyConfig newConfig= null;


	/**
	 * Constructs proxy settings dialog.
	 *
	 * @param parentShell
	 *               the parent shell
	 * @param proxyConf
	 *               the current proxy configuration (can't be {@code null})
	 */
	public ProxySettingsDialog(Shell parentShell, ProxyConfig proxyConf) {
		super(parentShell);

		// The check runs at construction, so a missing config fails here rather than later in
		// createDialogArea.
		if (proxyConf == null) {
			throw new NullPointerException("Proxy configuration cannot be null");
		}

		this.initialConfig  = proxyConf;
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(Messages.configurableTranslate("title.proxy.conf"));
		if (TaxmeConfig.getBoolean("centerPopups")) {
			// The fixed size is set before centering, so centering works with 600 by 350.
			shell.setBounds(0, 0, 600, 350);
			DialogUtil.centerInCurrentMonitor(shell);
		}
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		setTitle(Messages.configurableTranslate("title.proxy.conf"));
		setMessage(Messages.configurableTranslate("label.proxy.conf.message"));
		Composite panel = new Composite(parent, SWT.NONE);
		// Two columns: labels on the left and text fields on the right, while the check box and
		// radios span both.
		GridLayout layout = new GridLayout(2, false);
		layout.marginHeight = convertVerticalDLUsToPixels(IDialogConstants.VERTICAL_MARGIN);
		layout.marginWidth = convertHorizontalDLUsToPixels(IDialogConstants.HORIZONTAL_MARGIN);
		layout.verticalSpacing = convertVerticalDLUsToPixels(IDialogConstants.VERTICAL_SPACING);
		layout.horizontalSpacing = convertHorizontalDLUsToPixels(IDialogConstants.HORIZONTAL_SPACING);
		panel.setLayout(layout);
		panel.setLayoutData(new GridData(GridData.FILL_BOTH));
		buttonEnabled = new TaxmeButton(panel, SWT.CHECK);
		buttonEnabled.setText(Messages.configurableTranslate("label.proxy.conf.enabled", buttonEnabled));
		// GridDataFactory.create returns a new GridData on each call, so one factory serves every
		// widget that spans both columns.
		GridDataFactory spanDataFactory = GridDataFactory.fillDefaults().span(2, 1);
		buttonEnabled.setLayoutData(spanDataFactory.create());
		customSettingsBtn = new Button(panel, SWT.RADIO);
		customSettingsBtn.setText(Messages.configurableTranslate("label.proxy.conf.customSettings"));
		customSettingsBtn.setLayoutData(spanDataFactory.create());

		Label labelHost = new Label(panel, SWT.NONE);
		labelHost.setText(Messages.configurableTranslate("label.proxy.conf.host", labelHost));
		textHost = new Text(panel, SWT.BORDER);
		textHost.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		Label labelPort = new Label(panel, SWT.NONE);
		labelPort.setText(Messages.configurableTranslate("label.proxy.conf.port", labelPort));
		textPort = new Text(panel, SWT.BORDER);
		textPort.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		buttonEnabled.setSelection(this.initialConfig.isProxyEnabled());
		String host = this.initialConfig.getHost();
		int port  = this.initialConfig.getPort();
		if (host != null) {
			this.textHost.setText(host);
		}
		// A stored port of 0 leaves the field empty instead of showing 0.
		if (port != 0) {
			this.textPort.setText(Integer.toString(port));
		}
		// Created after the host and port rows so it appears below them in the grid.
		systemSettingsBtn = new Button(panel, SWT.RADIO);
		systemSettingsBtn.setText(Messages.configurableTranslate(
				"label.proxy.conf.systemSettings"));
		systemSettingsBtn.setLayoutData(spanDataFactory.create());
		boolean systemSettingsEnabled = this.initialConfig.isSystemSettingsEnabled();
		this.customSettingsBtn.setSelection(!systemSettingsEnabled);
		this.systemSettingsBtn.setSelection(systemSettingsEnabled);
		// Called only once both radios exist and carry their initial selection, because
		// setFieldsState reads and changes them.
		setFieldsState();
		SelectionListener listener = new SelectionListener()
		{
			@Override
			public void widgetSelected(SelectionEvent evt)
			{
				ProxySettingsDialog.this.setFieldsState();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent evt)
			{
				this.widgetSelected(evt);
			}
		};
		// The custom radio has no listener of its own; in SWT, choosing it deselects the system
		// radio, which fires this listener, so either choice reaches setFieldsState.
		this.buttonEnabled.addSelectionListener(listener);
		this.systemSettingsBtn.addSelectionListener(listener);
		if (buttonEnabled.getSelection()) {
			this.textHost.setFocus();
		} else {
			this.buttonEnabled.setFocus();
		}
		return panel;
	}

	@Override
	protected void okPressed() {
		// Starting from the stored port lets a disabled field keep it: a stored 8080 with an empty
		// disabled field gives 8080.
		int port = this.initialConfig.getPort();
		try {
			// Empty text also throws, so an enabled but blank port field shows the error.
			port  = Integer.parseInt(this.textPort.getText());
		} catch (NumberFormatException nfe) {
			// Only a port field in use blocks OK; a disabled one keeps the stored port.
			if (this.textPort.isEnabled()) {
				DialogUtil.showErrorDialog("error.proxy.config.port");
				// Returning without calling super.okPressed keeps the dialog open and leaves
				// newConfig unchanged.
				return;
			}
		}
		// The host text is taken as shown, even when its field is disabled.
		this.newConfig  = new ProxyConfig(this.buttonEnabled.getSelection(),
			this.systemSettingsBtn.getSelection(), this.textHost.getText(), port);
		super.okPressed();
	}

	/**
	 * Returns newly created proxy configuration if the OK button has been
	 * pressed, {@code null} otherwise.
	 *
	 * @return newly created proxy configuration if the OK button has been
	 * pressed, {@code null} otherwise.
	 */
	public ProxyConfig getNewProxyConfig() {
		return this.newConfig;
	}

	/** Enables/disables all fields depending on whether the proxy is enabled. */
	private void setFieldsState() {
		boolean proxyEnabled = this.buttonEnabled.getSelection();
		// Proxy off disables all four widgets; proxy on with system settings enables only the
		// radios; proxy on with custom settings enables everything.
		boolean customSettingsEnabled = proxyEnabled && this.customSettingsBtn.getSelection();
		this.textHost.setEnabled(customSettingsEnabled);
		this.textPort.setEnabled(customSettingsEnabled);
		this.customSettingsBtn.setEnabled(proxyEnabled);
		this.systemSettingsBtn.setEnabled(proxyEnabled);
	}
}
