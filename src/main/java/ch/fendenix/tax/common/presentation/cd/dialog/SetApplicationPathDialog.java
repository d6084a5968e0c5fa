/*
 * Lets the user choose between the default application and a custom executable picked with a file
 * dialog. refreshContentState copies the radio state into useCustomApplication, showBrowseDialog
 * stores the chosen file in path, and refreshButtonBarState keeps OK disabled while custom is
 * selected and no file has been chosen. Callers read isUseCustomApplication and getPath after the
 * dialog closes. path keeps the last browsed value even when the default is selected, so the flag
 * decides whether it applies.
 */
package ch.fendenix.tax.common.presentation.cd.dialog;

import ch.fendenix.lib.update.OsUtil;
import ch.fendenix.tax.common.presentation.cd.Messages;
import ch.fendenix.tax.common.presentation.cd.TaxmeConfig;
import ch.fendenix.tax.common.presentation.cd.util.DialogUtil;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class SetApplicationPathDialog extends TaxmeTitleAreaDialog {
	
	public static final String TITLE_KEY = "label.dialog.setapplicationpath.title";
	public static final String CUSTOM_APPLICATION_KEY = "label.dialog.setapplicationpath.custom";
	public static final String DEFAULT_APPLICATION_KEY = "label.dialog.setapplicationpath.default";
	public static final String MESSAGE_KEY = "label.dialog.setapplicationpath.msg";

	private final String applicationTitle; 
	/**
	 * Never null, because the constructor turns null into empty text.
	 */
	private volatile String path;
	/**
	 * Overwritten from the custom radio each time refreshContentState runs, so once the area is
	 * built it holds the last radio choice rather than the constructor value.
	 */
	private volatile boolean useCustomApplication;
	
	private Button customApplicationRadio;
	private Button browseBtn;
	private Text fileNameTxt;

	/**
	 * Constructs and initializes a new SetApplicationPathDialog
	 * 
	 * @param shell
	 *            parent shell for the dialog
	 * @param applicationTitle
	 *            the title of the application, can't be {@code null}
	 * @param useCustomApplication
	 *            whether a custom application is used
	 * @param path
	 *            the default or preset path of the external application;
	 *            {@code null} if not set.
	 * 
	 */
	public SetApplicationPathDialog(final Shell shell, final String applicationTitle,
			final boolean useCustomApplication, String path) {
		super(shell);
		if (applicationTitle == null) {
			throw new NullPointerException("Application title cannot be null");
		}
		// Turning null into empty text gives setText and the isEmpty check in
		// refreshButtonBarState a string to work with.
		if (path == null) {
			path = "";
		}
		this.applicationTitle = applicationTitle;
		this.path = path;
		this.useCustomApplication = useCustomApplication;
	}

	/**
	 * Gets the current path to the external application.
	 * 
	 * @return the current path to the external application selected in this
	 *         dialog.
	 * @category get
	 */
	public String getPath() {
		return this.path;
	}

	/**
	 * Checks whether a custom application should be used.
	 * 
	 * @return true if the custom application path is set.
	 */
	public boolean isUseCustomApplication() {
		return useCustomApplication;
	}

	/**
	 * Initialize the Shell so that sizes are set
	 * 
	 * @see org.eclipse.jface.window.Window#configureShell(org.eclipse.swt.widgets.Shell)
	 */
	@Override
	protected void configureShell(final Shell newShell) {
		super.configureShell(newShell);
		// The size applies in every case; the centering branch sets it again as bounds so
		// centering starts from 600 by 300.
		newShell.setSize(600, 300);
		newShell.setText(Messages.configurableTranslate(TITLE_KEY));
		if (TaxmeConfig.getBoolean("centerPopups")) {
			newShell.setBounds(0, 0, 600, 300);
			DialogUtil.centerInCurrentMonitor(newShell);
		}
	}

	@Override
	protected Control createDialogArea(final Composite parent) {
		setTitle(applicationTitle);
		setMessage(Messages.configurableTranslate(MESSAGE_KEY));

		Composite panel = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(1, true);
		GridData gridData = new GridData(GridData.FILL_BOTH);
		panel.setLayout(layout);
		panel.setLayoutData(gridData);
		Group selGroup = new Group(panel, SWT.SHADOW_IN);
		selGroup.setLayoutData(gridData);
		selGroup.setLayout(new GridLayout(2, false));
		selGroup.setText(applicationTitle);
		Button defaultApplicationRadio = new Button(selGroup, SWT.RADIO);
		defaultApplicationRadio.setText(Messages.configurableTranslate(DEFAULT_APPLICATION_KEY));
		gridData = new GridData();
		gridData.horizontalSpan = 2;
		defaultApplicationRadio.setLayoutData(gridData);
		// Exactly one radio starts selected, taken from the constructor flag.
		defaultApplicationRadio.setSelection(!useCustomApplication);
		// Only this radio has a listener; in SWT, choosing the other radio deselects this one and
		// fires its selection event too, so both choices refresh the controls and the OK button.
		defaultApplicationRadio.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(final SelectionEvent evt) {
				refreshContentState();
				refreshButtonBarState();
			}

			@Override
			public void widgetDefaultSelected(final SelectionEvent evt) {
				widgetSelected(evt);
			}
		});
		this.customApplicationRadio = new Button(selGroup, SWT.RADIO);
		this.customApplicationRadio.setText(Messages.configurableTranslate(CUSTOM_APPLICATION_KEY));
		gridData = new GridData();
		gridData.horizontalSpan = 2;
		this.customApplicationRadio.setLayoutData(gridData);
		this.customApplicationRadio.setSelection(useCustomApplication);
		// Read-only, so the path changes only through the Browse button.
		this.fileNameTxt = new Text(selGroup, SWT.BORDER | SWT.READ_ONLY);
		this.fileNameTxt.setText(path);
		gridData = new GridData();
		gridData.widthHint = 400;
		this.fileNameTxt.setLayoutData(gridData);
		this.browseBtn = new Button(selGroup, SWT.PUSH);
		this.browseBtn.setText(Messages.configurableTranslate("label.button.browse"));
		this.browseBtn.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(final SelectionEvent evt) {
				showBrowseDialog();
			}

			@Override
			public void widgetDefaultSelected(final SelectionEvent evt) {
				this.widgetSelected(evt);
			}
		});
		// Sets the initial enabled state; JFace creates the button bar after the dialog area, so
		// the OK state is set in createButtonsForButtonBar.
		refreshContentState();
		return panel;
	}

	// Enables/disables controls according to user's selection
	private void refreshContentState() {
		// The null test treats calls made before the custom radio exists as custom not chosen.
		boolean customControlsEnabled = (this.customApplicationRadio != null)
				&& this.customApplicationRadio.getSelection();
		this.browseBtn.setEnabled(customControlsEnabled);
		this.fileNameTxt.setEnabled(customControlsEnabled);
		this.useCustomApplication = customControlsEnabled;
	}
	
	@Override
	protected void createButtonsForButtonBar(final Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, Messages.configurableTranslate("label.button.ok"), true);
		createButton(parent, IDialogConstants.CANCEL_ID, Messages.configurableTranslate("label.button.cancel"), false);
		refreshButtonBarState();
	}

	private void refreshButtonBarState() {
		// OK stays enabled for the default application; with custom it needs a path, so custom
		// with empty text keeps OK disabled until a file is browsed.
		boolean okBtnEnabled = !this.useCustomApplication || !this.fileNameTxt.getText().isEmpty();
		Button okBtn = getButton(IDialogConstants.OK_ID);
		// getButton returns null before the button bar exists.
		if (okBtn != null) {
			okBtn.setEnabled(okBtnEnabled);
		}
	}

	private void showBrowseDialog() {
		FileDialog dlg = new FileDialog(getShell());
		dlg.setText(applicationTitle);
		// On Windows the first filter offers executables and "*.*" is the fallback; on other
		// systems no filter is set.
		String[] filterExt = OsUtil.isOsWindows() ? new String[] {"*.exe", "*.*"} : null;
		dlg.setFilterExtensions(filterExt);
		final String newPath = dlg.open();
		// dlg.open returns null on cancel, which leaves the previous path in place.
		if (newPath != null) {
			this.fileNameTxt.setText(newPath);
			this.path = newPath;
		}
		// enable or disable OK button
		refreshButtonBarState();
	}
}
