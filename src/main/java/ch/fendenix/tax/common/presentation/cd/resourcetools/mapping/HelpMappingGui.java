/*
 * Edits which HTML file serves as main help and which as short help for the current screen, and
 * previews each one in an embedded browser. createDialogArea fills the two text fields from the
 * callback's current file names. Buttons carry an Integer in their data, which widgetSelected uses
 * to pick an action. The text fields carry "main" or "short", which focusLost uses to pick which
 * preview to reload. A preview URL is built as help directory + language + "/" + file name, and it
 * is shown only when that path is an existing file; otherwise the browser is blanked. OK writes
 * the short help mapping through TaxmeController and the main help name through Messages, then
 * closes the dialog.
 */
package ch.fendenix.tax.common.presentation.cd.resourcetools.mapping;

import ch.fendenix.tax.common.presentation.cd.Messages;
import ch.fendenix.tax.common.presentation.cd.TaxmeController;
import ch.fendenix.tax.common.presentation.cd.help.util.EditableHelpMapping;
import ch.fendenix.tax.common.presentation.cd.resourcetools.IToolCommunicationGui;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One instance listens to all of its own buttons and text fields, so each widget is told apart
 * only by the data object set on it.
 */
public class HelpMappingGui extends Dialog implements SelectionListener, FocusListener {
	
	private static final Logger LOG = LoggerFactory.getLogger(HelpMappingGui.class);

	/** The main SWT browser */
	private Browser mainBrowser;
	/** The short SWT browser */
	private Browser shortBrowser;
	/** The Text-Element for the short Link Description */
	private Text shortLinkDesc;
	/** The Text-Element for the main Link Description */
	private Text mainLinkDesc;
	/** The Callback. */
	private IToolCommunicationGui callback = null;

	/**
	 * Create the help mapping dialog
	 * 
	 * @param callback
	 *            the callback from where this dialog was opened
	 */
	public HelpMappingGui(IToolCommunicationGui callback) {
		// The callback's shell becomes the dialog's parent, so a null callback throws a
		// NullPointerException here, before the field is assigned.
		super(callback.getCallBackShell());

		this.callback = callback;

	}

	/**
	 * Gets the callback Information
	 * 
	 * @return callback
	 */
	public IToolCommunicationGui getCallback() {
		return callback;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		((Shell) parent).setText("Taxme Tools");
		parent.setSize(800, 600);
		FormLayout l = new FormLayout();
		parent.setLayout(l);
		Group mainHelp = null;
		Group shortHelp = null;

		// The main group spans the full width less 5 px on each side, and runs from the top to 45%
		// of the height.
		mainHelp = new Group(parent, SWT.NONE);
		mainHelp.setText("Main Help");
		{
			FormData d = new FormData();
			d.left = new FormAttachment(0
				, 5);
			d.right = new FormAttachment(100
				, -5);
			d.top = new FormAttachment(0
				, 0);
			d.bottom = new FormAttachment(45
				, -5);
			mainHelp.setLayoutData(d);
		}
		l = new FormLayout();
		mainHelp.setLayout(l);
		{
			Label mainLinkDescLabel = new Label(mainHelp, SWT.NONE);
			mainLinkDescLabel.setText("Link Description");
			FormData d = new FormData();
			d.left = new FormAttachment(0
				, 10);
			d.right = new FormAttachment(25
				, -10);
			d.top = new FormAttachment(0
				, 10);
			mainLinkDescLabel.setLayoutData(d);
		}
		{
			Label mainHtmlPreview = new Label(mainHelp, SWT.NONE);
			mainHtmlPreview.setText("HTML Preview");
			FormData d = new FormData();
			d.left = new FormAttachment(25
				, 0);
			d.right = new FormAttachment(100
				, 0);
			d.top = new FormAttachment(0
				, 10);
			mainHtmlPreview.setLayoutData(d);
		}
		{
			mainLinkDesc = new Text(mainHelp, SWT.BORDER);
			mainLinkDesc.setText(callback.toolGetCurrentMainHelpFileName());
			FormData d = new FormData();
			d.left = new FormAttachment(0
				, 10);
			d.right = new FormAttachment(25
				, -10);
			// The indexes assume getChildren returns the group's children in creation order: 0
			// label, 1 preview label, 2 text field, 3 Browse button, 4 browser. Adding a widget
			// earlier in the group shifts these attachments.
			d.top = new FormAttachment(mainHelp.getChildren()[0]
				, 10);
			// focusLost compares this tag to choose the main preview.
			mainLinkDesc.setData("main");
			mainLinkDesc.addFocusListener(this);
			mainLinkDesc.setLayoutData(d);
		}
		{
			Button mainBrowse = new Button(mainHelp, SWT.PUSH);
			mainBrowse.setText("Browse");
			// Tag 2 sends a click to browseMain in widgetSelected.
			mainBrowse.setData(2);
			mainBrowse.addSelectionListener(this);
			FormData d = new FormData();
			d.left = new FormAttachment(0
				, 10);
			d.right = new FormAttachment(25
				, -10);
			d.top = new FormAttachment(mainHelp.getChildren()[2]
				, 10);
			mainBrowse.setLayoutData(d);
		}

		mainBrowser = new Browser(mainHelp, SWT.NONE);
		// This reads mainLinkDesc, so the text field must already exist at this point.
		displayHTMLMain();

		{
			FormData d = new FormData();
			d.left = new FormAttachment(25
				, 0);
			d.right = new FormAttachment(100
				, 0);
			d.top = new FormAttachment(mainHelp.getChildren()[1]
				, 10);
			d.bottom = new FormAttachment(100
				, 0);
			mainBrowser.setLayoutData(d);
		}

		shortHelp = new Group(parent, SWT.NONE);
		shortHelp.setText("Short Help");
		{
			FormData d = new FormData();
			d.left = new FormAttachment(0
				, 5);
			d.right = new FormAttachment(100
				, -5);
			// The short group sits 5 px below the main group and ends at 90% of the height, which
			// leaves room for the OK and Cancel row underneath.
			d.top = new FormAttachment(mainHelp
				, 5);
			d.bottom = new FormAttachment(90
				, 0);
			shortHelp.setLayoutData(d);
		}
		l = new FormLayout();
		shortHelp.setLayout(l);

		{
			Label shortLinkDescLabel = new Label(shortHelp, SWT.NONE);
			shortLinkDescLabel.setText("Link Description");
			FormData d = new FormData();
			d.left = new FormAttachment(0
				, 10);
			d.right = new FormAttachment(25
				, -10);
			d.top = new FormAttachment(0
				, 10);
			shortLinkDescLabel.setLayoutData(d);
		}
		{
			Label shortHtmlPreview = new Label(shortHelp, SWT.NONE);
			shortHtmlPreview.setText("HTML Preview");
			FormData d = new FormData();
			d.left = new FormAttachment(25
				, 0);
			d.right = new FormAttachment(100
				, 0);
			d.top = new FormAttachment(0
				, 10);
			shortHtmlPreview.setLayoutData(d);
		}
		{
			shortLinkDesc = new Text(shortHelp, SWT.BORDER);
			shortLinkDesc.setText(callback
				.toolGetCurrentShortHelpFileName());
			FormData d = new FormData();
			d.left = new FormAttachment(0
				, 10);
			d.right = new FormAttachment(25
				, -10);

			d.top = new FormAttachment(shortHelp.getChildren()[0]
				, 10);
			shortLinkDesc.addFocusListener(this);
			// focusLost compares this tag to choose the short preview.
			shortLinkDesc.setData("short");
			shortLinkDesc.setLayoutData(d);
		}
		{
			Button shortBrowse = new Button(shortHelp, SWT.PUSH);
			shortBrowse.setText("Browse");
			// Tag 3 sends a click to browseShort.
			shortBrowse.setData(3);
			shortBrowse.addSelectionListener(this);
			FormData d = new FormData();
			d.left = new FormAttachment(0
				, 10);
			d.right = new FormAttachment(25
				, -10);
			d.top = new FormAttachment(shortHelp.getChildren()[2]
				, 10);
			shortBrowse.setLayoutData(d);
		}

		shortBrowser = new Browser(shortHelp, SWT.NONE);
		displayHTMLShort();

		{
			FormData d = new FormData();
			d.left = new FormAttachment(25
				, 0);
			d.right = new FormAttachment(100
				, 0);
			d.top = new FormAttachment(shortHelp.getChildren()[1]
				, 10);
			d.bottom = new FormAttachment(100
				, 0);
			shortBrowser.setLayoutData(d);
		}

		/* Display Buttons (ok,...) */
		{
			Button ok = new Button(parent, SWT.PUSH);
			ok.setText("OK");
			// Tags 0 and 1 map to ok and cancel in widgetSelected.
			ok.setData(0);
			ok.addSelectionListener(this);
			FormData d = new FormData();
			d.left = new FormAttachment(30
				, 0);
			d.right = new FormAttachment(48
				, 0);
			d.top = new FormAttachment(shortHelp
				, 10);
			ok.setLayoutData(d);
		}
		{
			Button cancel = new Button(parent, SWT.PUSH);
			cancel.setText("Cancel");
			cancel.setData(1);
			cancel.addSelectionListener(this);
			FormData d = new FormData();
			d.left = new FormAttachment(52
				, 0);
			d.right = new FormAttachment(70
				, 0);
			d.top = new FormAttachment(shortHelp
				, 10);
			cancel.setLayoutData(d);
		}

		parent.layout();
		return parent;
	}

	/**
	 * Returning null leaves the dialog without the standard button bar, because OK and Cancel are
	 * built in the dialog area instead.
	 */
	@Override
	protected Control createButtonBar(Composite parent) {
		// we do not need a button bar
		return null;
	}

	private void displayHTMLMain() {

		// Example: directory "/help/" plus language "de" and text "a.html" gives the URL
		// "file:/help/de/a.html". The directory value must therefore end with a separator.
		String mainHelpDir = callback.toolGetCurrentMainHelpDirectory() + callback.toolGetCurrentLanguage();
		URL url;

		try {
			url = new URL(
				"file:"
					+ mainHelpDir + "/" + mainLinkDesc.getText());

			LOG.debug(
				"URL = " + url);
			File file = null;
			file = new File(
				url.getFile());
			// A missing file, or a name that resolves to a directory (for example an empty text
			// field), shows an empty page instead of an error.
			if (file != null && file.exists()
				&& !file.isDirectory()) {
				mainBrowser.setUrl(url.toExternalForm());
			} else {
				mainBrowser.setText("");

			}
		} catch (MalformedURLException e) {

			LOG.error(
				"Errro displaying HTML mainHelp: ",
				e);
		}

	}

	/**
	 * Works like the no-argument version, but takes the path from the argument instead of the text
	 * field. browseMain and focusLost call it with the new name.
	 */
	private void displayHTMLMain(String filePath) {

		String mainHelpDir = callback.toolGetCurrentMainHelpDirectory() + callback.toolGetCurrentLanguage();
		URL url;

		try {
			url = new URL(
				"file:"
					+ mainHelpDir + "/" + filePath);

			LOG.debug(
				"URL = " + url);
			File file = null;
			file = new File(
				url.getFile());
			if (file != null && file.exists()
				&& !file.isDirectory()) {
				mainBrowser.setUrl(url.toExternalForm());
			} else {
				mainBrowser.setText("");

			}
		} catch (MalformedURLException e) {

			LOG.error(
				"Errro displaying HTML mainHelp: ",
				e);
		}

	}

	/**
	 * Unlike the other preview methods, this one catches any Exception, not just
	 * MalformedURLException.
	 */
	private void displayHTMLShort() {

		String shortHelpDir = callback.toolGetCurrentShortHelpDirectory() + callback.toolGetCurrentLanguage();
		URL url;

		try {
			url = new URL(
				"file:"
					+ shortHelpDir + "/" + shortLinkDesc.getText());

			LOG.debug(
				"URL = " + url);
			File file = null;
			file = new File(
				url.getFile());
			if (file != null && file.exists()
				&& !file.isDirectory()) {
				shortBrowser.setUrl(url.toExternalForm());
			} else {
				shortBrowser.setText("");

			}
		} catch (Exception e) {

			LOG.error(
				"Errro displaying HTML shortHelp: ",
				e);
		}
	}

	private void displayHTMLShort(String filePath) {

		String shortHelpDir = callback.toolGetCurrentShortHelpDirectory() + callback.toolGetCurrentLanguage();
		URL url;

		try {
			url = new URL(
				"file:"
					+ shortHelpDir + "/" + filePath);

			LOG.debug(
				"URL = " + url);
			File file = null;
			file = new File(
				url.getFile());
			if (file != null && file.exists()
				&& !file.isDirectory()) {
				shortBrowser.setUrl(url.toExternalForm());
			} else {
				shortBrowser.setText("");

			}
		} catch (MalformedURLException e) {

			LOG.error(
				"Errro displaying HTML shortHelp: ",
				e);
		}
	}

	@Override
	protected Layout getLayout() {
		return new FormLayout();
	}

	/**
	 * Replaces the default contents so the dialog area is built directly on the given composite.
	 * This is what lets createDialogArea treat its parent as the shell.
	 */
	@Override
	protected Control createContents(Composite composite) {

		// create the top level composite for the dialog area
		applyDialogFont(composite);
		// initialize the dialog units
		initializeDialogUnits(composite);
		// create the dialog area and button bar
		dialogArea = createDialogArea(composite);
		buttonBar = createButtonBar(composite);

		return composite;
	}

	@Override
	public boolean close() {

		return super.close();
	}

	public void widgetSelected(SelectionEvent e) {

		if (e.getSource() instanceof Button) {

			Button selectedButton = (Button) e.getSource();
			// The unboxing needs every Button registered with this listener to carry an Integer.
			// Each button in createDialogArea sets one.
			int data = (Integer) selectedButton.getData();
			switch (data) {
			case 0:
				ok();
				break;
			case 1:
				cancel();
				break;
			case 2:
				browseMain();
				break;
			case 3:
				browseShort();
				break;
			default:
				break;
			}
		}

	}

	public void widgetDefaultSelected(SelectionEvent e) {

	}

	// CLICK-Listeners

	/**
	 * This method handles Ok button on help mapping dialog.
	 */
	private void ok() {
		/* Short Help */
		if (shortLinkDesc.getText() != null) {
			// A non-empty short help name maps the current screen name to that file, while an
			// empty one removes the screen's entry. Both branches store the mapping and make the
			// callback reload its mappings.
			TaxmeController ctrl = TaxmeController.getInstance();
			EditableHelpMapping shortHelpMapping =
				TaxmeController.getInstance()
					.getShortHelpMapping();
			if (!shortLinkDesc.getText()
				.equals("")) {
				shortHelpMapping.set(
					callback.toolGetCurrentScreenName(),
					shortLinkDesc.getText());
				ctrl.storeHelpMapping();
				callback
					.toolRefreshHelpMappings();
			} else {
				shortHelpMapping.remove(callback.toolGetCurrentScreenName());
				ctrl.storeHelpMapping();
				callback
					.toolRefreshHelpMappings();
			}
		}
		/* Main Help */
		if (mainLinkDesc.getText() != null) {
			// Main help is keyed by the callback's current main help name. An empty field removes
			// that key instead of storing an empty value.
			if (!mainLinkDesc.getText()
				.equals("")) {
				Messages.setString(
					callback.toolGetCurrentMainHelpName(),
					mainLinkDesc.getText());
			} else {
				Messages.removeString(callback
					.toolGetCurrentMainHelpName());
			}
		}

		// The dialog closes after the mappings are written. Cancel closes it without writing
		// anything.
		close();
	}

	/**
	 * This method handles cancel button on help mapping dialog.
	 */
	private void cancel() {
		close();
	}

	/**
	 * The file dialog opens in the main help directory for the current language. Only the bare
	 * file name is kept, because the preview and the stored mapping both resolve it against that
	 * directory.
	 */
	private void browseMain() {
		FileDialog fileBrowser = new FileDialog(getShell(), SWT.OPEN);
		String mainHelpDir = callback.toolGetCurrentMainHelpDirectory() + callback.toolGetCurrentLanguage();

		fileBrowser.setFilterPath(mainHelpDir);
		String fileToOpen = fileBrowser.open();

		// A null result means the user dismissed the file dialog, so the field and preview are
		// left unchanged.
		if (fileToOpen != null && !fileToOpen.equals("")) {
			String linkDesc = fileBrowser.getFileName();
			mainLinkDesc.setText(linkDesc);
			displayHTMLMain(linkDesc);
		}
	}

	/**
	 * Mirrors browseMain, but uses the short help directory and the short text field and preview.
	 */
	private void browseShort() {
		FileDialog fileBrowser = new FileDialog(getShell(), SWT.OPEN);
		String shortHelpDir = callback.toolGetCurrentShortHelpDirectory() + callback.toolGetCurrentLanguage();

		fileBrowser.setFilterPath(shortHelpDir);
		String fileToOpen = fileBrowser.open();

		if (fileToOpen != null && !fileToOpen.equals("")) {
			String linkDesc = fileBrowser.getFileName();
			shortLinkDesc.setText(linkDesc);
			displayHTMLShort(linkDesc);
		}
	}

	public void focusGained(FocusEvent event) {

	}

	/**
	 * Leaving either text field reloads its preview from the typed name, so manual edits are
	 * previewed without pressing Browse.
	 */
	public void focusLost(FocusEvent event) {

		if (event.getSource() instanceof Text) {
			Text textComponent = (Text) event.getSource();
			String text = textComponent.getText();
			// Only the two text fields register this listener, and both set a String tag, so
			// getData is not null here.
			if (textComponent.getData().equals("main")) {
				displayHTMLMain(text);
			} else if (textComponent.getData().equals("short")) {
				displayHTMLShort(text);
			}
		}
	}

}
