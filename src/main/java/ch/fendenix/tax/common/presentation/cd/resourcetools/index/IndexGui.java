package ch.fendenix.tax.common.presentation.cd.resourcetools.index;

import ch.fendenix.tax.common.presentation.cd.help.event.IModelChangedListener;
import ch.fendenix.tax.common.presentation.cd.help.gui.model.HelpTreeContentProvider;
import ch.fendenix.tax.common.presentation.cd.help.gui.model.HelpTreeLabelProvider;
import ch.fendenix.tax.common.presentation.cd.help.model.HelpItem;
import ch.fendenix.tax.common.presentation.cd.help.model.HelpModel;
import ch.fendenix.tax.common.presentation.cd.help.model.HelpRoot;
import ch.fendenix.tax.common.presentation.cd.help.parser.HelpContentHandler;
import ch.fendenix.tax.common.presentation.cd.help.parser.HelpModelBuilder;
import ch.fendenix.tax.common.presentation.cd.resourcetools.IToolCommunicationGui;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ITreeViewerListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeExpansionEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Sash;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * This class creates a model tree of the help file.
 * </p>
 */
public class IndexGui extends Dialog implements SelectionListener, FocusListener, ISelectionChangedListener,
    IModelChangedListener {

    private static final Logger LOG = LoggerFactory.getLogger(IndexGui.class);

    /**
     * <p>
     * Holds the help model which is associated to this GUI
     * </p>
     */
    private HelpModel helpModel;

    /**
     * <p>
     * Holds the help item selected in the viewer
     * </p>
     */
    private HelpItem selectedHelpItem;

    /**
     * <p>
     * Holds the help topic to be displayed by the GUI
     * </p>
     */
    private Browser browser;

    /**
     * <p>
     * Holds the name of the Help Item to display
     * </p>
     */
    private Text linkDescription;

    /**
     * <p>
     * Holds the shell which the GUI is working on
     * </p>
     */
    private final Shell shell;

    /**
     * <p>
     * Button enabled when a selection is made in the tree
     * </p>
     */
    private Button delete;

    /**
     * <p>
     * Button enabled when a selection is made in the tree
     * </p>
     */
    private Button newButton;

    private IToolCommunicationGui callback = null;

    private TreeViewer viewer;

    /**
     * <p>
     * The constructor of this GUI class.
     * </p>
     *
     * @param parentShell
     * @param callback
     */
    public IndexGui(Shell parentShell, IToolCommunicationGui callback) {
        super(parentShell);
        shell = parentShell;
        this.callback = callback;
        helpModel = HelpContentHandler.getInstance().getHelpModel();
    }

    public IToolCommunicationGui getCallback() {
        return callback;
    }

    /**
     * <p>
     * This method is called by createContents method.
     * </p>
     * <p>
     * It will create the following widgets :
     * </p>
     * <ul>
     * <li>The Sash between the left and right part</li>
     * <li>The whole left part</li>
     * <li>The whole right part</li>
     * </ul>
     * <p>
     * The left part is made of a tabulation folder holding the help tree
     * </p>
     * <p>
     * The right part is made of the help item selected, edited and/or removed.
     * </p>
     *
     * @param parent represents the dialog part of the GUI
     * @return the parent in which all the widgets has been drawn
     * @see org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets.Composite)
     */
    @Override
    protected Control createDialogArea(Composite parent) {

        // The parent is the dialog's shell
        final Shell mainShell = (Shell) parent;

        mainShell.setText("Index GUI");
        parent.setSize(800, 600);

        // Creation of the Sash class which makes a split in the GUI
        final Sash sash = new Sash(parent, SWT.VERTICAL);
        sash.addSelectionListener(this);
        FormData data = new FormData();
        data.top = new FormAttachment(0, 0);
        data.bottom = new FormAttachment(100, 0);
        data.left = new FormAttachment(30, 0);
        sash.setLayoutData(data);

        // Creation of the part for the tabulation folder
        final Composite navigationPart = new Composite(parent, SWT.BORDER);
        data = new FormData();
        // Both panes start at 8 percent of the height, leaving the band above free; the sash
        // itself spans the full height.
        data.top = new FormAttachment(8, 0);
        data.bottom = new FormAttachment(100, 0);
        data.left = new FormAttachment(0, 0);
        data.right = new FormAttachment(sash, 0);
        navigationPart.setLayoutData(data);

        // Creation of the tabulation folder
        final TabFolder tabFolder = new TabFolder(navigationPart, SWT.TOP);
        // A FillLayout makes the tab folder fill the navigation pane.
        navigationPart.setLayout(new FillLayout());

        // Creation of the part for the editing of the help item
        final Composite toolsViewPart = new Composite(parent, SWT.BORDER);
        data = new FormData();
        data.top = new FormAttachment(8, 0);
        data.bottom = new FormAttachment(100, 0);
        data.left = new FormAttachment(sash, 0);
        data.right = new FormAttachment(100, 0);
        toolsViewPart.setLayoutData(data);
        final FormLayout formLayout = new FormLayout();
        toolsViewPart.setLayout(formLayout);

        // Creation of the part of the editing window where the description can be modified
        final Composite itemDescription = new Composite(toolsViewPart, SWT.BORDER);
        GridLayout gridLayout = new GridLayout();
        gridLayout.numColumns = 4;
        // With four equal columns, "Move up" takes one and "Move Down" spans the other three, and
        // likewise the label and the text field below.
        gridLayout.makeColumnsEqualWidth = true;
        itemDescription.setLayout(gridLayout);
        data = new FormData();
        data.left = new FormAttachment(0, 0);
        data.right = new FormAttachment(100, 0);
        itemDescription.setLayoutData(data);

        GridData gridData;

        // Button referring to the move up operation
        final Button moveUp = new Button(itemDescription, SWT.PUSH);
        moveUp.setText("Move up");
        moveUp.setData(Integer.valueOf(0));
        moveUp.addSelectionListener(this);
        gridData = new GridData();
        gridData.horizontalAlignment = GridData.END;
        gridData.verticalAlignment = GridData.BEGINNING;
        moveUp.setLayoutData(gridData);

        // Button referring to the move down operation
        final Button moveDown = new Button(itemDescription, SWT.PUSH);
        moveDown.setText("Move Down");
        moveDown.setData(Integer.valueOf(1));
        moveDown.addSelectionListener(this);
        gridData = new GridData();
        gridData.verticalAlignment = GridData.BEGINNING;
        gridData.horizontalSpan = 3;
        moveDown.setLayoutData(gridData);

        // Title of page
        final Label labelLinkDescription = new Label(itemDescription, SWT.NONE);
        labelLinkDescription.setText("Link Description :");
        gridData = new GridData();
        gridData.verticalAlignment = GridData.BEGINNING;
        labelLinkDescription.setLayoutData(gridData);

        // Textbox that describes the current selected link
        linkDescription = new Text(itemDescription, SWT.BORDER);
        linkDescription.addFocusListener(this);
        gridData = new GridData();
        gridData.horizontalAlignment = GridData.FILL;
        gridData.verticalAlignment = GridData.BEGINNING;
        gridData.horizontalSpan = 3;
        linkDescription.setLayoutData(gridData);

        // Part of the editing window where changes can be validated
        final Composite validateChange = new Composite(toolsViewPart, SWT.BORDER);
        gridLayout = new GridLayout();
        gridLayout.numColumns = 4;
        gridLayout.makeColumnsEqualWidth = true;
        validateChange.setLayout(gridLayout);
        data = new FormData();
        data.left = new FormAttachment(0, 0);
        data.right = new FormAttachment(100, 0);
        data.bottom = new FormAttachment(100, 0);
        validateChange.setLayoutData(data);

        // Button for creating a new help item
        newButton = new Button(validateChange, SWT.PUSH);
        newButton.setText("New");
        newButton.setData(Integer.valueOf(2));
        newButton.addSelectionListener(this);
        gridData = new GridData();
        gridData.horizontalAlignment = GridData.CENTER;
        newButton.setLayoutData(gridData);

        // Button for saving changes that has been made on a help item
        final Button save = new Button(validateChange, SWT.PUSH);
        save.setText("Save");
        save.setData(Integer.valueOf(3));
        save.addSelectionListener(this);
        gridData = new GridData();
        gridData.horizontalAlignment = GridData.CENTER;
        save.setLayoutData(gridData);

        // Button for deleting a help item
        delete = new Button(validateChange, SWT.PUSH);
        delete.setText("Delete");
        delete.setData(Integer.valueOf(4));
        // Delete starts disabled and is only enabled once the tree reports a selection change.
        delete.setEnabled(false);
        delete.addSelectionListener(this);
        gridData = new GridData();
        gridData.horizontalAlignment = GridData.CENTER;
        delete.setLayoutData(gridData);

        // Part of the editing window where the help item will be shown
        final Composite viewPart = new Composite(toolsViewPart, SWT.BORDER);
        data = new FormData();
        data.left = new FormAttachment(0, 0);
        data.right = new FormAttachment(100, 0);
        data.top = new FormAttachment(itemDescription, 0);
        // The browser pane is pinned between the description area above and the button row below,
        // so it takes all height left over.
        data.bottom = new FormAttachment(validateChange, 0);
        viewPart.setLayoutData(data);
        viewPart.setLayout(new FillLayout());

        browser = new Browser(viewPart, SWT.NONE);

        // Creation of the tabulation folder items
        final HelpRoot root = callback.toolGetMainHelpIndexModel();
        TabItem item = new TabItem(tabFolder, SWT.NONE);
        item.setText(root.getName());
        final Composite composite = new Composite(tabFolder, SWT.BORDER);
        composite.setLayout(new FillLayout());
        item.setControl(composite);

        createViewer((Composite) item.getControl(), root);

        parent.layout();

        return parent;
    }

    /**
     * <p>
     * Simply overriding the Button Bar since this work doesn't require one.
     * </p>
     */
    @Override
    protected Control createButtonBar(Composite parent) {
        // No button bar
        return null;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        // The sash and the buttons share this listener; the sash is told apart by its type, the
        // buttons by the Integer in their data (0 up, 1 down, 2 new, 3 save, 4 delete).
        if (e.getSource() instanceof Sash) {
            // A move of the Sash has been made
            moveSash(e);
        }
        if (e.getSource() instanceof Button) {
            final Button selectedButton = (Button) e.getSource();
            final int data = ((Integer) selectedButton.getData()).intValue();
            switch (data) {

            case 0:
                moveUpClicked();
                break;
            case 1:
                moveDownClicked();
                break;
            case 2:
                newClicked();
                break;
            case 3:
                saveClicked();
                break;
            case 4:
                deleteClicked();
                break;
            default:
                break;
            }
        }
    }

    /**
     * <p>
     * Move the sash.
     * </p>
     *
     * @param e
     */
    private void moveSash(SelectionEvent e) {
        final Sash sash = (Sash) e.getSource();
        final FormData sashData = (FormData) sash.getLayoutData();
        // The sash's left edge changes from 30 percent to a fixed pixel offset of e.x, so after a
        // drag it no longer follows the window width.
        sashData.left = new FormAttachment(0, e.x);
        sash.getParent().layout();
    }

    @Override
    public void widgetDefaultSelected(SelectionEvent e) {
        // Not implemented
    }

    /**
     * <p>
     * This method creates a viewer within "itemComposite" which contains "root"
     * </p>
     *
     * @param itemComposite is the composite containing the created tree
     * @param root represents the model used to create the tree itself
     *
     */
    private void createViewer(Composite itemComposite, HelpRoot root) {

        // Creation of the viewer showing the help items
        final TreeViewer viewer = new TreeViewer(itemComposite, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
        // Expanding an element passes EXPANDED to the label provider and collapsing passes
        // COLLAPSED, so the provider can draw each node by its open state.
        viewer.addTreeListener(new ITreeViewerListener() {

            @Override
            public void treeExpanded(TreeExpansionEvent evt) {
                ((HelpTreeLabelProvider) viewer.getLabelProvider()).changeSomeState(evt.getElement(), HelpTreeLabelProvider.EXPANDED);
            }

            @Override
            public void treeCollapsed(TreeExpansionEvent evt) {
                ((HelpTreeLabelProvider) viewer.getLabelProvider()).changeSomeState(evt.getElement(), HelpTreeLabelProvider.COLLAPSED);
            }

        });

        // The tree is kept in a field because the move, delete and refresh handlers read its
        // selection and refresh it later.
        this.viewer = viewer;

        // Creation of the content provider good for the help item tree
        final HelpTreeContentProvider contentProvider = new HelpTreeContentProvider();
        viewer.setContentProvider(contentProvider);

        // Creation of how to draw each help item
        final HelpTreeLabelProvider labelProvider = new HelpTreeLabelProvider();
        viewer.setLabelProvider(labelProvider);

        // Setting the relation tree model / help model
        viewer.setInput(root);

        // Linking of the selection to the current GUI (used for help items' properties)
        viewer.addSelectionChangedListener(this);
    }

    @Override
    public void selectionChanged(SelectionChangedEvent event) {

        // Activate 'new' and 'delete' buttons
        newButton.setEnabled(true);
        delete.setEnabled(true);

        final TreeViewer viewer = (TreeViewer) event.getSource();

        // Although the tree allows multiple selection, only the first selected item is shown and
        // edited.
        if (viewer.getSelection() instanceof StructuredSelection && !viewer.getSelection().isEmpty()) {
            final StructuredSelection selection = (StructuredSelection) viewer.getSelection();
            final HelpItem itemSelected = (HelpItem) selection.getFirstElement();

            // This dialog listens on the selected item only, so close removes its last listener.
            if (selectedHelpItem != null) {
                selectedHelpItem.removeModelChangedListener(this);
            }
            itemSelected.addModelChangedListener(this);
            selectedHelpItem = itemSelected;

            // Call the browser to show the HTML page
            displayHTML(itemSelected);
            // Display the link description
            linkDescription.setText(itemSelected.getName());
        }
    }

    /**
     * <p>
     * This method will call the SWT Browser to draw the HTML page selected
     * </p>
     *
     * @param item
     */
    private void displayHTML(HelpItem item) {

        // Path containing the last saved main help directory
        // + current language selected by the user
        final String mainHelpDir = callback.toolGetCurrentMainHelpDirectory() + callback.toolGetCurrentLanguage();

        try {
            // Creation of a standard URL to be loaded by the browser
            final URL url = new URL("file:" + mainHelpDir + "/" + item.getTopic());
            final File file = new File(url.getFile());

            // Check whether the file exists or not
            if (!file.exists() || file.isDirectory()) {
                // An empty page is shown instead
                browser.setText("");
            } else {
                browser.setUrl(url.toExternalForm());
            }
        } catch (MalformedURLException e) {
            // Log this exception to know what happen exactly
            LOG.error("Error displaying HTML: ", e);
        }
    }

    /**
     * <p>
     * Sets the current model.
     * </p>
     *
     * @param model
     */
    public void setModel(HelpModel model) {
        helpModel = model;
    }

    /**
     * <p>
     * Used for having the correct layout before creating the content.
     * </p>
     *
     * @see org.eclipse.jface.dialogs.Dialog#getLayout()
     */
    @Override
    protected Layout getLayout() {
        return new FormLayout();
    }

    /**
     * <p>
     * Creates the overall content of the SWT dialog window.
     * </p>
     *
     * @see org.eclipse.jface.dialogs.Dialog#createContents(org.eclipse.swt.widgets.Composite) {@inheritDoc}
     */
    @Override
    protected Control createContents(Composite composite) {
        applyDialogFont(composite);
        initializeDialogUnits(composite);

        // The button bar is built through createButtonBar, which returns null here, so buttonBar
        // stays null.
        dialogArea = createDialogArea(composite);
        buttonBar = createButtonBar(composite);

        return composite;
    }

    @Override
    public void refreshView(HelpItem item, String property) {

        // Set the topic/New help item to link description
        linkDescription.setText(item.getName());

        // Show the topic change in the HTML browser
        displayHTML(item);

        // If the new name of the help item, the move, the add or the delete
        // property has been changed
        if (property.equals("name") || property.equals("move") || property.equals("add") || property.equals("delete")) {
            // Refresh the viewer which contains the help items
            viewer.refresh();
        }
    }

    @Override
    public void refreshView(HelpRoot root, String property) {
        viewer.refresh();
    }

    @Override
    public void focusGained(FocusEvent e) {
        // Not Implemented
    }

    /**
     * The typed name is written to the selected item only when the text field loses focus, so
     * clicking Save while typing may still save the old name, depending on focus order.
     */
    @Override
    public void focusLost(FocusEvent e) {
        // If the text modified is the link description
        if ((e.getSource() instanceof Text) && (selectedHelpItem != null)) {
            // Modify the name of the link selected
            selectedHelpItem.setName(((Text) e.getSource()).getText());
        }
    }

    /**
     * <p>
     * Overriding the close methods takes from the "Dialog" class.
     * </p>
     *
     * @return true if the window is (or was already) closed, and false if it is still open
     */
    @Override
    public boolean close() {
        // If a help item is selected
        if (selectedHelpItem != null) {
            // No need to listen to modification anymore
            selectedHelpItem.removeModelChangedListener(this);
        }
        return super.close();
    }

    /**
     * <p>
     * This method MOVE UP the selected help item in the tree.
     * </p>
     */
    private void moveUpClicked() {
        // Get tree item selection on the model tree on the left
        final StructuredSelection selection = (StructuredSelection) viewer.getSelection();
        if (!selection.isEmpty()) {
            final HelpItem selectedTopic = (HelpItem) selection.getFirstElement();
            // Move up this selected help item
            selectedTopic.moveUp();
        }
    }

    /**
     * <p>
     * This method MOVE DOWN the selected help item in the tree.
     * </p>
     */
    private void moveDownClicked() {
        // Get tree item selection on the model tree on the left
        final StructuredSelection selection = (StructuredSelection) viewer.getSelection();
        if (!selection.isEmpty()) {
            final HelpItem selectedTopic = (HelpItem) selection.getFirstElement();
            // Move down this selected help item
            selectedTopic.moveDown();
        }
    }

    /**
     * <p>
     * This method CREATE A NEW help item in the tree.
     * </p>
     */
    private void newClicked() {

        // Add this higher current gui as listener to check any model change modification
        callback.toolGetMainHelpModel().addModelChangedListener(this);

        final IndexNewGui indexNew = new IndexNewGui(shell, this);
        indexNew.setBlockOnOpen(true);
        indexNew.create();
        indexNew.open();

        // Remove this higher current gui as listener to stop receiving any model change modification
        callback.toolGetMainHelpModel().removeModelChangedListener(this);

    }

    /**
     * <p>
     * This method SAVES the current status of the help model.
     * </p>
     */
    private void saveClicked() {
        // Saving passes the current model to the builder; setModel decides which model that is.
        HelpModelBuilder.singleton().createRootElement(helpModel);
    }

    /**
     * <p>
     * This method DELETE a selected help item in the tree.
     * </p>
     */
    private void deleteClicked() {
        // Get tree item selection on the model tree on the left
        final StructuredSelection selection = (StructuredSelection) viewer.getSelection();
        if (!selection.isEmpty()) {
            final HelpItem selectedTopic = (HelpItem) selection.getFirstElement();
            // Delete with model change notification the selected help item
            selectedTopic.delete();
        }
    }
}
