package ch.fendenix.tax.common.presentation.cd.resourcetools.html;

import ch.fendenix.tax.common.presentation.cd.TaxmeConfig;
import ch.fendenix.tax.common.presentation.cd.resourcetools.IToolCommunicationGui;

import java.io.File;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * <p>
 * GUI for specifying the path of the HTML editor.
 * </p>
 */
public class HTMLEditorPathGui extends Dialog implements SelectionListener {

    private final Shell shell;

    private Text path;

    private IToolCommunicationGui callback = null;

    /**
     * <p>
     * Constructor with the specific callback.
     * </p>
     *
     * @param parentShell
     * @param callback
     */
    public HTMLEditorPathGui(Shell parentShell, IToolCommunicationGui callback) {
        super(parentShell);
        // Runs before the shell field is set; it touches only the config, so the order does not
        // matter here, but it must run before createDialogArea reads the same key into the text
        // box.
        initPath();
        shell = parentShell;
        this.callback = callback;
    }

    /**
     * <p>
     * Constructor with only the callback.
     * </p>
     *
     * @param callback
     */
    public HTMLEditorPathGui(IToolCommunicationGui callback) {
        super(callback.getCallBackShell());
        initPath();
        // The callback's shell is asked for twice, once for the Dialog parent and once for the
        // field used by the error message box.
        shell = callback.getCallBackShell();
        this.callback = callback;
    }

    /**
     * <p>
     * This method will set the default path to the html editor in the config properties.
     * </p>
     */
    private void initPath() {
        final String htmlEditorPath = TaxmeConfig.getString("ToolHtmlEditorName");
        // Storing an empty string when the key is absent means later reads of "ToolHtmlEditorName"
        // in this dialog find a value even when no editor was ever chosen.
        if (htmlEditorPath == null) {
            TaxmeConfig.setValue("ToolHtmlEditorName", "");
        }
    }

    public IToolCommunicationGui getCallback() {
        return callback;
    }

    /**
     * <p>
     * Creates the dialog area and all the widgets.
     * </p>
     *
     * @param parent
     * @return
     */
    @Override
    protected Control createDialogArea(Composite parent) {

        // The parent is the dialog's shell
        final Shell mainShell = (Shell) parent;

        mainShell.setText("Taxme Tools");
        parent.setSize(600, 150);

        // Label for information about the path of the HTML editor
        final Label choosePath = new Label(parent, SWT.NONE);
        choosePath.setText("Please choose an extern HTML editor");
        FormData data = new FormData();
        data.left = new FormAttachment(0, 5);
        data.right = new FormAttachment(100, 0);
        data.top = new FormAttachment(0, 5);
        choosePath.setLayoutData(data);

        // Textbox for the path of the HTML editor
        path = new Text(parent, SWT.BORDER);
        path.setText(TaxmeConfig.getString("ToolHtmlEditorName"));
        data = new FormData();
        data.left = new FormAttachment(0, 5);
        data.right = new FormAttachment(75, 0);
        data.top = new FormAttachment(choosePath, 10);
        path.setLayoutData(data);

        // Button for browsing through the file directories
        final Button browse = new Button(parent, SWT.PUSH);
        browse.setText("Browse");
        browse.addSelectionListener(this);
        // The Integer stored as widget data is the key widgetSelected switches on: 0 browse, 1 ok,
        // 2 cancel. Each button's number must match a case there.
        browse.setData(Integer.valueOf(0));
        data = new FormData();
        data.left = new FormAttachment(path, 5);
        data.right = new FormAttachment(100, -5);
        data.top = new FormAttachment(choosePath, 10);
        browse.setLayoutData(data);

        // Ok button
        final Button ok = new Button(parent, SWT.PUSH);
        ok.setText("Ok");
        ok.setData(Integer.valueOf(1));
        ok.addSelectionListener(this);
        data = new FormData();
        data.left = new FormAttachment(25, 0);
        data.right = new FormAttachment(45, 0);
        data.top = new FormAttachment(path, 10);
        ok.setLayoutData(data);

        // Cancel button
        final Button cancel = new Button(parent, SWT.PUSH);
        cancel.setText("Cancel");
        cancel.setData(Integer.valueOf(2));
        cancel.addSelectionListener(this);
        data = new FormData();
        data.left = new FormAttachment(55, 0);
        data.right = new FormAttachment(75, 0);
        data.top = new FormAttachment(path, 10);
        cancel.setLayoutData(data);

        parent.layout();

        return parent;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        if (e.getSource() instanceof Button) {
            final Button selectedButton = (Button) e.getSource();
            // Every Button that reports here must carry an Integer as data; a button without one
            // would fail on this unboxing.
            final int data = ((Integer) selectedButton.getData()).intValue();
            switch (data) {

            case 0:
                browseClicked();
                break;
            case 1:
                okClicked();
                break;
            case 2:
                cancelClicked();
                break;
            default:
                break;
            }
        }
    }

    @Override
    public void widgetDefaultSelected(SelectionEvent e) {
        // Not implemented
    }

    /**
     * <p>
     * Used for having the correct layout before creating the content.
     * </p>
     */
    @Override
    protected Layout getLayout() {
        return new FormLayout();
    }

    /**
     * <p>
     * Creates the overall content of the SWT dialog window.
     * </p>
     */
    @Override
    protected Control createContents(Composite composite) {
        // Only the dialog area is built; no button bar is created, so Ok and Cancel in the form
        // are the only way to finish besides closing the window.
        dialogArea = createDialogArea(composite);

        return composite;
    }

    public String getHtmlEditorPath() {
        return path.getText();
    }

    private void browseClicked() {
        final FileDialog fileBrowser = new FileDialog(getShell(), SWT.OPEN);
        // The browser always starts at this root, whatever path is already in the text box.
        fileBrowser.setFilterPath("C:/");
        final String fileToOpen = fileBrowser.open();

        // A cancelled file dialog returns null and leaves the current text unchanged.
        if (!((fileToOpen == null) || fileToOpen.equals(""))) {
            // The full path is rebuilt from the chosen folder and file name with the platform
            // separator, so a folder "C:/bin" and file "ed.exe" give "C:/bin" + separator +
            // "ed.exe".
            path.setText(fileBrowser.getFilterPath() + System.getProperty("file.separator")
                + fileBrowser.getFileName());
        }

    }

    private void okClicked() {
        // if an editor has been chosen in the filesystem
        final File editor = new File(getHtmlEditorPath());
        // Blank or whitespace-only text and any path that does not exist are refused, and the
        // dialog stays open so the user can correct it; only an existing file or folder is passed
        // to the callback.
        if (getHtmlEditorPath().trim().equals("") || !editor.exists()) {
            MessageDialog.openInformation(shell, "Error", "No valid HTML editor has been defined");
            return;
        }

        // store the name of the new html editor in the properties
        getCallback().toolSaveHtmlEditorName(getHtmlEditorPath());

        // close this dialog
        close();
    }

    /**
     * <p>
     * Closes the dialog.
     * </p>
     */
    private void cancelClicked() {
        // close this dialog
        close();
    }
}
