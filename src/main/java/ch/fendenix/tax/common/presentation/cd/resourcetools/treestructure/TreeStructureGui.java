/*
 * Builds and runs a JFace dialog for editing the help tree. The constructor keeps the parent shell
 * and the callback and takes the help model from the HelpContentHandler singleton. createContents
 * lays out the shell directly with a FormLayout. On the left is a tree of the root that the
 * callback returns; on the right are the item fields, a browser and the action buttons. Selecting
 * a tree node makes this dialog the model listener of that item alone, fills the fields and shows
 * its page. Field edits are written back on focus loss, and model notifications come back through
 * refreshView, which redraws the fields and the tree.
 */
package ch.fendenix.tax.common.presentation.cd.resourcetools.treestructure;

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
import org.eclipse.swt.widgets.FileDialog;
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
 * This is the Gui corresponding to the Help Tree Structure Tool.
 * This class is used to display and select elements of the help system.
 * </p>
 * 
 */

public class TreeStructureGui extends Dialog implements SelectionListener, FocusListener, ISelectionChangedListener,
        IModelChangedListener {
    /**
     * Used only to log a malformed topic URL in displayHTML.
     */
    private static final Logger LOG = LoggerFactory.getLogger(TreeStructureGui.class);

    /**
     * Taken from HelpContentHandler in the constructor and replaceable through setModel; it is
     * read only by saveClicked.
     */
    private HelpModel helpModel;

    /**
     * Item whose name and topic are shown; null until the first non-empty selection. Browse and
     * field edits apply to it, and it is the only item this dialog listens to.
     */
    private HelpItem selectedHelpItem;

    /**
     * Shows the topic file of the selected item, or blank text when that file is missing.
     */
    private Browser browser;

    /**
     * Its data key "linkDescription" lets focusLost tell it apart from htmlDoc.
     */
    private Text linkDescription;

    /**
     * Holds the topic, a file name relative to the language help directory; its data key is
     * "htmlDoc".
     */
    private Text htmlDoc;

    /**
     * Kept as the parent shell of the TreeStructureNewGui dialogs opened by the New Root and New
     * Subroot buttons.
     */
    private final Shell shell;

    /**
     * Disabled at creation and enabled by the first selection change.
     */
    private Button newSubroot;

    private Button delete;

    /**
     * Supplies the main help root, the help directory and the current language.
     */
    private IToolCommunicationGui callback = null;

    /**
     * Assigned in createViewer, so the move, delete and refresh paths need createDialogArea to
     * have run first.
     */
    private TreeViewer viewer;

    /**
     * This is the constructor of the TreeStructureGui class.
     * <ul>
     * <li>Initialize the main Gui shell</li>
     * <li>Initialize the help model</li>
     * <li>Initialize the reference to the tool callback</li>
     * </ul>
     * 
     * @param parentShell
     * @param callback
     */
    public TreeStructureGui(Shell parentShell, IToolCommunicationGui callback)
    {
        super(parentShell);
        shell = parentShell;
        this.callback = callback;
        // initialize the helpModel (It points to the helpModel of the HelpContentHandler class)
        helpModel = HelpContentHandler.getInstance().getHelpModel();
    }

    /**
     * This function creates the graphical elements of the helpTreeStructure Gui.<br>
     * The dialog area contains two parts. On the left we've got a tree containing the Help Items that we get from 
     * the main help model. On the right we have two parts. One containing details about the selected Help Item,
     * and the other part which is a browser holding the content (file) of the Help Item selected.
     * @see org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets.Composite)
     * 
     * @param parent
     *            is the reference to the parent composite.
     */
    @Override
    protected Control createDialogArea(final Composite parent)
    {
        ((Shell) parent).setText("TreeStructure GUI");
        // The cast above holds because JFace passes the shell itself to createContents, which
        // forwards it here.
        parent.setSize(700,400);
        // The sash divides the two panes; it starts at 30% of the width, and widgetSelected passes
        // its drag events on to moveSash.
        Sash sash = new Sash(parent, SWT.VERTICAL);
        sash.addSelectionListener(this);
        FormData data = new FormData();
        data.top = new FormAttachment(0,0);
        data.bottom = new FormAttachment(100,0);
        data.left = new FormAttachment(30,0);
        sash.setLayoutData(data);
        
        // ************************************* Navigation part *****************************************
        
        Composite navigationPart = new Composite(parent, SWT.BORDER);
        data = new FormData();
        // Both panes start 8% down the shell and reach its bottom, so a band at the top stays
        // empty.
        data.top = new FormAttachment(8,0);
        data.bottom = new FormAttachment(100,0);
        data.left = new FormAttachment(0,0);
        // Attaching the right edge to the sash, and the tools pane's left edge to it below, makes
        // a sash move resize both panes.
        data.right = new FormAttachment(sash,0);
        navigationPart.setLayoutData(data);
        navigationPart.setLayout(new FillLayout());
        
        // *************************************** Tools View Part ******************************************
        
        Composite toolsViewPart = new Composite(parent, SWT.BORDER);
        data = new FormData();
        data.top = new FormAttachment(8,0);
        data.bottom = new FormAttachment(100,0);
        data.left = new FormAttachment(sash,0);
        data.right = new FormAttachment(100,0);
        toolsViewPart.setLayoutData(data);
        FormLayout formLayout = new FormLayout();
        // The FormLayout stacks the description block at the top, the buttons at the bottom and
        // the browser between them.
        toolsViewPart.setLayout(formLayout);
        
        // *************************************** Item Description *****************************************
        
        Composite itemDescription = new Composite(toolsViewPart, SWT.BORDER);
        GridLayout gridLayout = new GridLayout();
        // Each row fills the four equal columns: Move up plus Move Down spanning 3, then label
        // plus text spanning 3, then label, htmlDoc spanning 2 and Browse.
        gridLayout.numColumns = 4;
        gridLayout.makeColumnsEqualWidth = true;
        itemDescription.setLayout(gridLayout);
        data = new FormData();
        data.left = new FormAttachment(0,0);
        data.right = new FormAttachment(100,0);
        itemDescription.setLayoutData(data);
        Button moveUp = new Button(itemDescription, SWT.PUSH);
        moveUp.setText("Move up");
        // The Integer data 0 to 6 are the action codes that widgetSelected switches on; every
        // button needs one, or the unboxing there fails.
        moveUp.setData(0);
        moveUp.addSelectionListener(this);
        GridData gridData = new GridData();
        gridData.horizontalAlignment = GridData.END;
        gridData.verticalAlignment = GridData.BEGINNING;
        moveUp.setLayoutData(gridData);
        
        Button moveDown = new Button(itemDescription, SWT.PUSH);
        moveDown.setText("Move Down");
        moveDown.setData(1);
        moveDown.addSelectionListener(this);
        gridData = new GridData();
        gridData.verticalAlignment = GridData.BEGINNING;
        gridData.horizontalSpan = 3;
        moveDown.setLayoutData(gridData);
        
        Label labelLinkDescription = new Label(itemDescription, SWT.NONE);
        labelLinkDescription.setText("Link Description :");
        gridData = new GridData();
        gridData.verticalAlignment = GridData.BEGINNING;
        labelLinkDescription.setLayoutData(gridData);
        
        linkDescription = new Text(itemDescription, SWT.BORDER);
        // Each string key must match the literal compared in focusLost.
        linkDescription.setData("linkDescription");
        linkDescription.addFocusListener(this);
        gridData = new GridData();
        gridData.horizontalAlignment = GridData.FILL;
        gridData.verticalAlignment = GridData.BEGINNING;
        gridData.horizontalSpan = 3;
        linkDescription.setLayoutData(gridData);
        
        Label labelhtmlDoc = new Label(itemDescription, SWT.NONE);
        labelhtmlDoc.setText("HTML Document : ");
        gridData = new GridData();
        gridData.verticalAlignment = GridData.BEGINNING;
        labelhtmlDoc.setLayoutData(gridData);
        
        htmlDoc = new Text(itemDescription, SWT.BORDER);
        htmlDoc.setData("htmlDoc");
        htmlDoc.addFocusListener(this);
        gridData = new GridData();
        gridData.horizontalAlignment = GridData.FILL;
        gridData.verticalAlignment = GridData.BEGINNING;
        gridData.horizontalSpan = 2;
        htmlDoc.setLayoutData(gridData);
        htmlDoc.addFocusListener(this);
        
        Button browse = new Button(itemDescription, SWT.PUSH);
        browse.setText("Browse");
        browse.setData(2);
        browse.addSelectionListener(this);
        gridData = new GridData();
        gridData.horizontalAlignment = GridData.FILL;
        gridData.verticalAlignment = GridData.BEGINNING;
        browse.setLayoutData(gridData);
        
        Composite validateChange = new Composite(toolsViewPart, SWT.BORDER);
        gridLayout = new GridLayout();
        gridLayout.numColumns = 4;
        gridLayout.makeColumnsEqualWidth = true;
        validateChange.setLayout(gridLayout);
        data = new FormData();
        data.left = new FormAttachment(0,0);
        data.right = new FormAttachment(100,0);
        // With no top attachment, the button row keeps its natural height at the bottom of the
        // tools pane.
        data.bottom = new FormAttachment(100,0);
        validateChange.setLayoutData(data);
        Button newRoot = new Button(validateChange, SWT.PUSH);
        newRoot.setText("New Root");
        newRoot.setData(3);
        newRoot.addSelectionListener(this);
        gridData = new GridData();
        gridData.horizontalAlignment = GridData.CENTER;
        newRoot.setLayoutData(gridData);
        
        newSubroot = new Button(validateChange, SWT.PUSH);
        newSubroot.setText("New Subroot");
        newSubroot.setData(4);
        // Stays disabled until an item is selected, because it uses selectedHelpItem as the new
        // parent.
        newSubroot.setEnabled(false);
        newSubroot.addSelectionListener(this);
        gridData = new GridData();
        gridData.horizontalAlignment = GridData.CENTER;
        newSubroot.setLayoutData(gridData);
        
        Button save = new Button(validateChange, SWT.PUSH);
        save.setText("Save");
        save.setData(5);
        save.addSelectionListener(this);
        gridData = new GridData();
        gridData.horizontalAlignment = GridData.CENTER;
        save.setLayoutData(gridData);
        
        delete = new Button(validateChange, SWT.PUSH);
        delete.setText("Delete");
        delete.setData(6);
        delete.setEnabled(false);
        delete.addSelectionListener(this);
        gridData = new GridData();
        gridData.horizontalAlignment = GridData.CENTER;
        delete.setLayoutData(gridData);
        
        // ******************************************* View Part *******************************************
        
        Composite viewPart = new Composite(toolsViewPart, SWT.BORDER);
        data = new FormData();
        data.left = new FormAttachment(0,0);
        data.right = new FormAttachment(100,0);
        // With SWT.DEFAULT alignment the top attaches to the bottom edge of itemDescription and
        // the bottom to the top edge of validateChange, so the browser takes the space between
        // them.
        data.top = new FormAttachment(itemDescription, 0, SWT.DEFAULT);
        data.bottom = new FormAttachment(validateChange, 0, SWT.DEFAULT);
        viewPart.setLayoutData(data);
        viewPart.setLayout(new FillLayout());
        
        browser = new Browser(viewPart, SWT.NONE);
        
        // *********************************** Tree Viewer ************************************************
        // Get the HelpRoot currently opened. With that we can get the HelpTreeStructure.
        HelpRoot root = callback.toolGetMainHelpModel();
        
        // A single tab, labelled with the root's name, holds the tree.
        TabFolder tabFolder = new TabFolder(navigationPart, SWT.TOP);
        TabItem item = new TabItem(tabFolder, SWT.NONE);
        item.setText(root.getName());
        Composite composite = new Composite(tabFolder, SWT.BORDER);
        composite.setLayout(new FillLayout());
        item.setControl(composite);
        // The viewer goes into the composite just set as the tab's control.
        createViewer((Composite) item.getControl(), root);
        // Lays out the children now that all of them and their attachments exist.
        parent.layout();

        // The shell itself is returned as the dialog area; createContents stores it in dialogArea.
        return parent;
    }

    @Override
    protected Control createButtonBar(Composite parent)
    {
        // Returning null means no OK/Cancel row is made and buttonBar stays null.
        return null;
    }

    public void widgetSelected(SelectionEvent e)
    {
        // Sash drags and button clicks share this listener and are told apart by the source type.
        if (e.getSource() instanceof Sash)
        {
            moveSash(e);
        }
        if (e.getSource() instanceof Button)
        {
            Button selectedButton = (Button) e.getSource();
            // The value set by setData in createDialogArea picks the action; codes that match no
            // case do nothing.
            int data = (Integer) selectedButton.getData();
            switch (data)
            {
                case 0:
                    moveUpClicked();
                    break;
                case 1:
                    moveDownClicked();
                    break;
                case 2:
                    handleBrowseButton();
                    break;
                case 3:
                    newRootClicked();
                    break;
                case 4:
                    newSubRootClicked();
                    break;
                case 5:
                    saveClicked();
                    break;
                case 6:
                    deleteClicked();
                    break;
            }
        }
    }
    
    private void moveSash(SelectionEvent e)
    {
        // e.x is the sash's proposed x position in the parent. For example, a drag to x=250 sets
        // left to FormAttachment(0, 250), a fixed pixel offset instead of the initial 30%.
        Sash sash = (Sash)e.getSource();
        ((FormData) sash.getLayoutData()).left = new FormAttachment(0, e.x);
        // Relayout moves the sash and the panes attached to it.
        sash.getParent().layout();
    }
    
    private void handleBrowseButton()
    {
        FileDialog fileBrowser = new FileDialog(getShell(), SWT.OPEN);

        // One filter entry lists both extensions, so .html and .htm files show together.
        String[] fileExtension = { "*.html;*.htm" };

        fileBrowser.setFilterExtensions(fileExtension);

        // Start browsing in the help directory of the current language.
        String mainHelpDir = callback.toolGetCurrentMainHelpDirectory() + callback.toolGetCurrentLanguage();
        
        fileBrowser.setFilterPath(mainHelpDir);
        // open blocks until the user chooses or cancels; a cancel returns null and changes
        // nothing.
        String fileToOpen = fileBrowser.open();
        if (fileToOpen != null && !fileToOpen.equals("") && selectedHelpItem != null)
        {
            // Only the bare file name is stored, because displayHTML rebuilds the path from the
            // help directory and language.
            selectedHelpItem.setTopic(fileBrowser.getFileName());
        }

    }

    /**
     * Default selection, such as Enter on a button, triggers no action.
     */
    public void widgetDefaultSelected(SelectionEvent e)
    {

    }
    
    private void createViewer(Composite itemComposite, HelpRoot root)
    {
        // SWT.MULTI allows several nodes to be selected, but every action uses only the first
        // selected element.
        TreeViewer viewer = new TreeViewer(itemComposite, SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL);
        // Expanding marks the element EXPANDED and collapsing COLLAPSED in the label provider, so
        // the label can reflect whether a node is open.
        viewer.addTreeListener(new ITreeViewerListener()
        {
            public void	treeExpanded(TreeExpansionEvent evt)
            {
                ((HelpTreeLabelProvider)viewer.getLabelProvider()).changeSomeState(evt.getElement(), HelpTreeLabelProvider.EXPANDED);
            }
            public void	treeCollapsed(TreeExpansionEvent evt)
            {
                ((HelpTreeLabelProvider)viewer.getLabelProvider()).changeSomeState(evt.getElement(), HelpTreeLabelProvider.COLLAPSED);
            }
            
        });
        // Kept in the field for the button actions and for refreshView.
        this.viewer = viewer;
        HelpTreeContentProvider contentProvider = new HelpTreeContentProvider();
        viewer.setContentProvider(contentProvider);
        HelpTreeLabelProvider labelProvider = new HelpTreeLabelProvider();
        viewer.setLabelProvider(labelProvider);
        
        // The root is the input; the content provider derives its children.
        viewer.setInput(root);
        viewer.addSelectionChangedListener(this);
    }

    public void selectionChanged(SelectionChangedEvent event) {
        // Both buttons are enabled on every selection change, before the selection is checked for
        // emptiness.
        newSubroot.setEnabled(true);
        delete.setEnabled(true);
        TreeViewer viewer = (TreeViewer)event.getSource();
        if (viewer.getSelection() instanceof StructuredSelection)
        {
            StructuredSelection selection = (StructuredSelection)viewer.getSelection();
            if (!selection.isEmpty())
            {
                // The cast assumes every tree element is a HelpItem.
                HelpItem itemSelected = (HelpItem)selection.getFirstElement();
                
                // We must set this treeStructureGui as a listener for the selected helpItem only
                if (selectedHelpItem != null)
                    selectedHelpItem.removeModelChangedListener(this);
                itemSelected.addModelChangedListener(this);
                selectedHelpItem = itemSelected;
                // Shows the page before the text fields are filled from the same item.
                displayHTML(itemSelected);
                linkDescription.setText(itemSelected.getName());
                // A null topic empties the field.
                if (itemSelected.getTopic() != null)
                {
                    htmlDoc.setText(itemSelected.getTopic());
                }
                else
                {
                    htmlDoc.setText("");
                }
            }
        }
        
    }

    private void displayHTML(HelpItem item)
    {
        // We need to convert into an URL
        String mainHelpDir =  callback.toolGetCurrentMainHelpDirectory() + callback.toolGetCurrentLanguage();
        try
        {
            URL url = new URL("file:" + mainHelpDir + "/" + item.getTopic());

            // url.getFile returns the path part, so the file can be checked on disk before the
            // browser loads it.
            File file = new File(url.getFile());
            // An empty topic makes the path end at the language directory, which fails the
            // isDirectory check and blanks the browser.
            if (file.exists() && !file.isDirectory())
                browser.setUrl(url.toExternalForm());
            else
                browser.setText("");
        }
        catch (MalformedURLException e)
        {
            // On a malformed URL the browser keeps its previous content.
            LOG.error("Errro displaying HTML mainHelp: ", e);
        }
    }

    /**
     * Changes only what Save writes; the tree keeps showing the root from the callback.
     */
    public void setModel(HelpModel model)
    {
        this.helpModel = model;
    }

    @Override
    protected Layout getLayout()
    {
        // The shell needs a FormLayout so that the FormData attachments set in createDialogArea
        // take effect.
        return new FormLayout();
    }

    @Override
    protected Control createContents(Composite composite)
    {
        // Dialog units must be initialized before createDialogArea, which is called here with the
        // shell itself rather than an inner composite.
        applyDialogFont(composite);
        initializeDialogUnits(composite);
        dialogArea = createDialogArea(composite);
        buttonBar = createButtonBar(composite);
        return composite;
    }

    /**
     * Runs on change notifications from the selected item. Fields are refreshed from the notifying
     * item, while the browser reloads selectedHelpItem. property must be non-null.
     */
    public void refreshView(HelpItem item, String property)
    {
        this.linkDescription.setText(item.getName());
        // Unlike selectionChanged, a null topic leaves the htmlDoc text as it was.
        if (item.getTopic() != null)
            this.htmlDoc.setText(item.getTopic());
        this.displayHTML(this.selectedHelpItem);
        
        // Only the properties "name", "move", "add" and "delete" reload the tree; any other
        // property updates only the fields and the browser.
        if (property.equals("name") || property.equals("move") || property.equals("add") || property.equals("delete"))
            viewer.refresh();
        
    }
    
    /**
     * A change on the root, such as while the New Root dialog has this dialog registered, always
     * reloads the whole tree.
     */
    public void refreshView(HelpRoot root, String property)
    {
        viewer.refresh();
    }

    /**
     * Gaining focus needs no action; edits are committed only when focus is lost.
     */
    public void focusGained(FocusEvent e)
    {
    
    }

    public void focusLost(FocusEvent e)
    {
        // Only the two Text fields register this listener, and both carry a string data key.
        if (e.getSource() instanceof Text)
        {
            Text focusedText = (Text)e.getSource();
            if (focusedText.getData().equals("linkDescription"))
            {
                if (this.selectedHelpItem != null)
                {
                    // If no item is selected, the edit is dropped.
                    this.selectedHelpItem.setName(focusedText.getText());
                }
            }
            else
            {
                if (focusedText.getData().equals("htmlDoc"))
                {
                    if (selectedHelpItem != null)
                    {
                        // Stores the typed topic as it is; displayHTML later resolves it against
                        // the language help directory.
                        selectedHelpItem.setTopic(focusedText.getText());
                    }
                }
            }
        }
        
    }
    
    public boolean close()
    {
        // Only the selected item carries this dialog as listener.
        if (selectedHelpItem != null)
            selectedHelpItem.removeModelChangedListener(this);
        // After the listener is removed, the parent close disposes the shell.
        return super.close();
    }
    
    private void moveUpClicked()
    {
        // The selection is cast to StructuredSelection, and only its first element is moved.
        StructuredSelection selection = (StructuredSelection)viewer.getSelection();
        if (!selection.isEmpty())
        {
            HelpItem selectedTopic = (HelpItem)selection.getFirstElement();
            // Nothing is refreshed here; the tree changes only if the model notifies refreshView.
            selectedTopic.moveUp();
        }
    }

    private void moveDownClicked()
    {
        StructuredSelection selection = (StructuredSelection)viewer.getSelection();
        if (!selection.isEmpty())
        {
            HelpItem selectedTopic = (HelpItem)selection.getFirstElement();
            selectedTopic.moveDown();
        }
    }
    
    private void newRootClicked()
    {
        // The dialog listens to the main root only while the child dialog is open. With blocking
        // on, open returns after that dialog closes, so the listener is removed afterwards.
        this.callback.toolGetMainHelpModel().addModelChangedListener(this);
        // A null parent item asks the child dialog for a new root.
        TreeStructureNewGui helpTreeStructure = new TreeStructureNewGui(this.shell, this.callback, null);
        helpTreeStructure.setBlockOnOpen(true);
        helpTreeStructure.create();
        helpTreeStructure.open();
        this.callback.toolGetMainHelpModel().removeModelChangedListener(this);
    }
    
    private void newSubRootClicked()
    {
        // The item selected last becomes the parent of the new entry; no root listener is added
        // here.
        TreeStructureNewGui helpTreeStructure = new TreeStructureNewGui(this.shell, this.callback, selectedHelpItem);
        helpTreeStructure.setBlockOnOpen(true);
        helpTreeStructure.create();
        helpTreeStructure.open();
    }

    private void saveClicked() 
    {
        // Passes helpModel, the HelpContentHandler model or the one given to setModel, to the
        // builder singleton.
        HelpModelBuilder.singleton().createRootElement(helpModel);
    }
    
    private void deleteClicked()
    {
        StructuredSelection selection = (StructuredSelection)viewer.getSelection();
        if (!selection.isEmpty())
        {
            HelpItem selectedTopic = (HelpItem)selection.getFirstElement();
            // Deletes only the first selected item, with no confirmation step.
            selectedTopic.delete();
        }
    }
}
