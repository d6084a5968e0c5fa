package ch.fendenix.tax.common.presentation.cd.resourcetools.mapping;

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
 * Modal dialog that maps one help key to a short-help HTML file name, with a live preview; it
 * listens to its own buttons and text field instead of using the standard JFace button bar.
 */
public class ShortHelpMappingOnControlsGui extends Dialog implements
		SelectionListener, FocusListener {

	private static final Logger LOG = LoggerFactory.getLogger(ShortHelpMappingOnControlsGui.class);

	// Button data
	private static final int _OK = 0x00000000;
	private static final int _CANCEL = 0x00000001;
	private static final int _BROWSE_SHORT = 0x00000002;

	private Browser shortBrowser;

	private Text shortLinkDesc;
        
	private IToolCommunicationGui callback = null;
	private String key = null;

	public ShortHelpMappingOnControlsGui(IToolCommunicationGui callback,
			String key) {
		// The callback must be non-null here, since its shell becomes the dialog's parent.
		super(callback.getCallBackShell());

		this.callback = callback;
		this.key = key;

	}

	public IToolCommunicationGui getCallback() {
		return callback;
	}

	protected Control createDialogArea(Composite parent) {

		// This cast holds only because createContents is handed the dialog shell itself, so the
		// widgets attach directly to the shell.
		Shell shell = (Shell) parent;

		// Set the title
		shell.setText("Taxme Tools"); //$NON-NLS-1$

		// Set the size of the dialog
		parent.setSize(800, 600);

		// Set the layout of the dialog
		FormLayout formLayout = new FormLayout();
		parent.setLayout(formLayout);

        // Draw a group for the short help stuff and position it to the top of
        // dialog
		Group shortHelp = new Group(parent, SWT.NONE);
		shortHelp.setText("Short Help"); //$NON-NLS-1$
		FormData data = new FormData();
		data.left = new FormAttachment(0, 5);
		data.right = new FormAttachment(100, -5);
		data.top = new FormAttachment(0, 0);
		// The group ends at 90% of the height, leaving the bottom tenth for the OK and Cancel
		// buttons, which are placed below it.
		data.bottom = new FormAttachment(90, 0);
		shortHelp.setLayoutData(data);

		formLayout = new FormLayout();
		shortHelp.setLayout(formLayout);
		// Include two components, the html file of interest and a short text on
		// the file

		// Draw a label describing the link
		Label shortLinkDescLabel = new Label(shortHelp, SWT.NONE);
		shortLinkDescLabel.setText("Link Description"); //$NON-NLS-1$
		data = new FormData();
		data.left = new FormAttachment(0, 10);
		data.right = new FormAttachment(25, -10);
		data.top = new FormAttachment(0, 10);
		shortLinkDescLabel.setLayoutData(data);

		// Drawing a label for presentation on html file
		Label shortHtmlPreview = new Label(shortHelp, SWT.NONE);
		shortHtmlPreview.setText("HTML Preview"); //$NON-NLS-1$
		data = new FormData();
		data.left = new FormAttachment(25, 0);
		data.right = new FormAttachment(100, 0);
		data.top = new FormAttachment(0, 10);
		shortHtmlPreview.setLayoutData(data);

		// Draw the short link text entry field
		shortLinkDesc = new Text(shortHelp, SWT.BORDER);
		// Starts from the file name currently mapped to the key so the preview and OK reflect the
		// existing mapping.
		shortLinkDesc.setText(callback
				.toolGetCurrentShortHelpFileNameOnField(key));
		data = new FormData();
		data.left = new FormAttachment(0, 10);
		data.right = new FormAttachment(25, -10);
		data.top = new FormAttachment(shortLinkDescLabel, 10, SWT.DEFAULT);
        shortLinkDesc.addFocusListener(this);
        // The marker focusLost checks before refreshing the preview; changing it here without
        // changing it there stops the preview from updating on leaving the field.
        shortLinkDesc.setData("short"); //$NON-NLS-1$
		shortLinkDesc.setLayoutData(data);

		// Draw a browse button below the html file in the short help
		// section
		Button shortBrowse = new Button(shortHelp, SWT.PUSH);
		shortBrowse.setText("Browse"); //$NON-NLS-1$
		shortBrowse.setData(Integer.valueOf(_BROWSE_SHORT));
		shortBrowse.addSelectionListener(this);
		data = new FormData();
		data.left = new FormAttachment(0, 10);
		data.right = new FormAttachment(25, -10);
		data.top = new FormAttachment(shortLinkDesc, 10, SWT.DEFAULT);
		shortBrowse.setLayoutData(data);

		// Draw the browser component in short help area
		shortBrowser = new Browser(shortHelp, SWT.NONE);

		// Must come after shortBrowser is created, because displayHTMLShort writes into it.
		displayHTMLShort();

		data = new FormData();
		data.left = new FormAttachment(25, 0);
		data.right = new FormAttachment(100, 0);
		data.top = new FormAttachment(shortHtmlPreview, 10, SWT.DEFAULT);
		data.bottom = new FormAttachment(100, 0);
		shortBrowser.setLayoutData(data);

		// Draw the two buttons on the dialog
		Button ok = new Button(parent, SWT.PUSH);
		ok.setText("OK"); //$NON-NLS-1$
		ok.setData(Integer.valueOf(_OK));
		ok.addSelectionListener(this);
		data = new FormData();
		// OK spans 30% to 48% of the width and Cancel 52% to 70%, centring the pair with a gap
		// between them.
		data.left = new FormAttachment(30, 0);
		data.right = new FormAttachment(48, 0);
		data.top = new FormAttachment(shortHelp, 10, SWT.DEFAULT);
		ok.setLayoutData(data);

		Button cancel = new Button(parent, SWT.PUSH);
		cancel.setText("Cancel"); //$NON-NLS-1$
		cancel.setData(Integer.valueOf(_CANCEL));
		cancel.addSelectionListener(this);
		data = new FormData();
		data.left = new FormAttachment(52, 0);
		data.right = new FormAttachment(70, 0);
		data.top = new FormAttachment(shortHelp, 10, SWT.DEFAULT);
		cancel.setLayoutData(data);

		parent.layout();

		return parent;

	}

	/**
	 * Not used for this implementation of the class.
	 * @param parent
	 * @return null
	 */
	protected Control createButtonBar(Composite parent) {
		// Returning null leaves buttonBar null, so inherited code that reaches for the standard
		// OK/Cancel buttons finds none.
		return null;
	}

	/**
	 * For displaying the html in short help section
	 * 
	 */
	private void displayHTMLShort() {

		String shortHelpDir = callback.toolGetCurrentShortHelpDirectory()
				+ callback.toolGetCurrentLanguage();

		URL url = null;

		try{
			// The file name is appended unencoded, so spaces or other characters not valid in a
			// URL are not escaped before the browser loads it.
			url = new URL("file:" + shortHelpDir + "/" //$NON-NLS-1$ //$NON-NLS-2$
					+ shortLinkDesc.getText());
			LOG.debug("URL = " + url); //$NON-NLS-1$

			// Check if the url is existent,
			// if not set an empty html file.
			File file = new File(url.getFile());
			// A missing file or a directory blanks the preview instead of showing an error page,
			// so an empty or mistyped name simply shows nothing.
			if (file.exists() && !file.isDirectory()) {
				shortBrowser.setUrl(url.toExternalForm());

			} else {
				shortBrowser.setText(""); //$NON-NLS-1$
			}
		} catch(Exception e){
			LOG.error("error displaying: "+shortHelpDir+" = "+url,e); //$NON-NLS-1$ //$NON-NLS-2$
		}

	}

	/**
	 * For displaying the given html file in the short help section.
	 * 
	 */
	private void displayHTMLShort(String fileName) {

		String shortHelpDir = callback.toolGetCurrentShortHelpDirectory()
				+ callback.toolGetCurrentLanguage();

		try {
			URL url = new URL("file:" + shortHelpDir + "/" + fileName); //$NON-NLS-1$ //$NON-NLS-2$
			LOG.debug("URL = " + url); //$NON-NLS-1$

			// Check if the url is existent,
			// if not set an empty html file.
			File file = new File(url.getFile());
			if (file.exists() && !file.isDirectory()) {
				shortBrowser.setUrl(url.toExternalForm());
			} else {
				shortBrowser.setText(""); //$NON-NLS-1$
			}
		} catch (MalformedURLException e) {
			LOG.error("Error displaying: " + fileName, e); //$NON-NLS-1$
		}
	}

	/**
	 * Supplies a FormLayout to match the FormData attachments used throughout createDialogArea.
	 */
	protected Layout getLayout() {
		return new FormLayout();
	}

	/**
	 * Replaces the inherited construction so that createDialogArea builds straight on the shell
	 * and no button bar is created.
	 */
	protected Control createContents(Composite composite) {

		applyDialogFont(composite);
		initializeDialogUnits(composite);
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
			// Every button in this dialog sets Integer data; a button without it would throw here.
			int data = ((Integer) selectedButton.getData()).intValue();

			switch (data) {
			case _OK:
				ok();
				break;

			case _CANCEL:
				cancel();
				break;

			case _BROWSE_SHORT:
				browseShort();
				break;

			default:
				break;
			}
		}

	}

	public void widgetDefaultSelected(SelectionEvent e) {

	}

	/**
	 * If user clicked okay, store the entered short help file for the key
	 * (or remove the mapping if the field is empty) and close the dialog.
	 * 
	 */
	private void ok() {
		
		// An empty field removes the key's mapping rather than storing an empty name; in both
		// cases the mapping is persisted and the caller refreshed before closing.
		if (shortLinkDesc.getText() != null) {
			TaxmeController ctrl = TaxmeController.getInstance();
			EditableHelpMapping shortHelpMapping = ctrl.getShortHelpMapping();
			if (!shortLinkDesc.getText().equals("")) { //$NON-NLS-1$

				shortHelpMapping.set(key, shortLinkDesc.getText());
				ctrl.storeHelpMapping();
				callback.toolRefreshHelpMappings();

			} else {
				// If the mapping is immediately cleared
				// remove the map.
				shortHelpMapping.remove(key);
				ctrl.storeHelpMapping();
				callback.toolRefreshHelpMappings();

			}
		}

		close();

	}

	/**
	 * If user clicked cancel, close the dialog without storing anything.
	 * 
	 */
	private void cancel() {

		close();

	}

	/**
	 * Prepare browser dialog for display and selection of the html file to be
	 * short help.
	 * 
	 */
	private void browseShort() {

		FileDialog fileBrowser = new FileDialog(getShell(), SWT.OPEN);

		// Get the short help directory for the current language
		String shorthelpDir = callback.toolGetCurrentShortHelpDirectory()
				+ callback.toolGetCurrentLanguage();

		// Setting the file path filter to the short help directory -
		fileBrowser.setFilterPath(shorthelpDir);

		// Opening the file browser -
		String fileToOpen = fileBrowser.open();
		// open returns null when the user cancels the file dialog, which leaves the field and
		// preview unchanged.
		if (fileToOpen != null && !fileToOpen.equals("")) { //$NON-NLS-1$

			// Get the file name without the path -
			String linkDesc = fileBrowser.getFileName();

			shortLinkDesc.setText(linkDesc);

			displayHTMLShort(linkDesc);
		}

	}

	public void focusGained(FocusEvent e) {

	}

    public void focusLost(FocusEvent e) {

        if (e.getSource() instanceof Text) {
            Text textComponent = (Text) e.getSource();
            String text = textComponent.getText();

            // Only the field tagged "short" refreshes the preview, so typing a name updates it
            // when focus leaves the field.
            if (textComponent.getData().equals("short")) { //$NON-NLS-1$
                displayHTMLShort(text);
            }
        }

    }

}
