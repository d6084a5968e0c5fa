/*
 * Modal dialog for building a new help index topic: the user searches index entries, previews a
 * selected entry's HTML page, renames or drops entries from the result list, then groups what
 * remains under a newly named topic. Every push button carries an integer tag set with setData,
 * and widgetSelected dispatches on that tag; the same handler also moves the sash. Selection
 * changes in the list viewer store the selected items in selectedHelpItems, which the rename,
 * remove and OK actions read. On OK a new HelpItem is created, every entry still in the viewer's
 * input list is added to it, the item is appended to the shared help model's root at index 2, and
 * the owning IndexGui is refreshed before the dialog closes.
 */
package ch.fendenix.tax.common.presentation.cd.resourcetools.index;

import ch.fendenix.tax.common.presentation.cd.help.event.IModelChangedListener;
import ch.fendenix.tax.common.presentation.cd.help.model.HelpItem;
import ch.fendenix.tax.common.presentation.cd.help.model.HelpRoot;
import ch.fendenix.tax.common.presentation.cd.help.parser.HelpContentHandler;
import ch.fendenix.tax.common.presentation.cd.resourcetools.IToolCommunicationGui;
import ch.fendenix.tax.common.presentation.cd.widgets.TaxmeComposite;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ListViewer;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Sash;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The dialog itself is the listener for buttons, sash, list viewer and topic field; the focus,
 * key-pressed, default-selection and model-change handlers are empty, so only widgetSelected,
 * selectionChanged and keyReleased do any work.
 */
public class IndexNewGui extends Dialog implements SelectionListener,
        KeyListener, FocusListener, ISelectionChangedListener, IModelChangedListener {
    private static final Logger LOG = LoggerFactory.getLogger(IndexNewGui.class);
    private Browser browser;
    private Text searchTerm;
    private Text description;
    private Text indexTopic;
    private Button ok;
    /**
     * Owner window: it supplies the callback at construction and is refreshed after OK.
     */
    private final IndexGui indexGui;

    // The callback
    private IToolCommunicationGui callback = null;
    // The current model
    private IndexModel model = null;

    // HelpItem selected in list
    private List<HelpItem> selectedHelpItems;
    // The list viewer
    private ListViewer viewer;

    /**
     * The callback is read from indexGui immediately, so indexGui must not be null; all widget
     * fields stay null until createContents runs.
     */
    public IndexNewGui(Shell parentShell, IndexGui indexGui) {
        super(parentShell);
        this.callback = indexGui.getCallback();
        this.indexGui = indexGui;
    }

    /**
     * Assigns the inherited dialogArea and buttonBar fields directly; because createButtonBar
     * returns null, buttonBar is null and all actions come from buttons placed inside the dialog
     * area.
     */
    @Override
    protected Control createContents(Composite composite) {
        this.applyDialogFont(composite);
        initializeDialogUnits(composite);
        dialogArea = this.createDialogArea(composite);
        buttonBar = this.createButtonBar(composite);
        return composite;
    }

    /**
     * Stacks four bordered FormLayout composites from top to bottom: the search row, the found
     * area ending at 76% of the panel height, the description area ending at 88%, and the topic
     * area reaching the bottom; at 600 pixels high these end at 456 and 528.
     */
    protected Control createDialogArea(Composite parent) {
        TaxmeComposite panel = new TaxmeComposite(parent, SWT.NONE);
        getShell().setText("New topic");
        panel.setSize(800, 600);
        FormLayout formLayout = new FormLayout();
        panel.setLayout(formLayout);

        // Composite for search
        TaxmeComposite searchComposite = new TaxmeComposite(panel, SWT.BORDER);
        FormData data = new FormData();
        data.left = new FormAttachment(0);
        data.right = new FormAttachment(100);
        searchComposite.setLayoutData(data);
        formLayout = new FormLayout();
        searchComposite.setLayout(formLayout);

        // Label search term
        Label searchTermLabel = new Label(searchComposite, SWT.NONE);
        searchTermLabel.setText("Search term :");
        data = new FormData();
        data.left = new FormAttachment(0, 10);
        data.right = new FormAttachment(20, 0);
        data.top = new FormAttachment(0, 10);
        data.bottom = new FormAttachment(100, -10);
        searchTermLabel.setLayoutData(data);

        // The search term
        searchTerm = new Text(searchComposite, SWT.BORDER);
        data = new FormData();
        data.left = new FormAttachment(searchTermLabel, 5);
        data.right = new FormAttachment(60, 0);
        data.top = new FormAttachment(0, 10);
        data.bottom = new FormAttachment(100, -10);
        searchTerm.setLayoutData(data);

        // Search button
        Button searchButton = new Button(searchComposite, SWT.PUSH);
        searchButton.setText("Search");
        // Tag 0 routes to search() in widgetSelected; each button's tag must be a distinct Integer
        // or the switch picks the wrong action.
        searchButton.setData(0);
        searchButton.addSelectionListener(this);
        data = new FormData();
        data.left = new FormAttachment(searchTerm, 10);
        data.right = new FormAttachment(80, 0);
        data.top = new FormAttachment(0, 10);
        data.bottom = new FormAttachment(100, -10);
        searchButton.setLayoutData(data);

        // Composite for found topics
        TaxmeComposite foundComposite = new TaxmeComposite(panel, SWT.BORDER);
        data = new FormData();
        data.left = new FormAttachment(0);
        data.right = new FormAttachment(100);
        data.top = new FormAttachment(searchComposite);
        data.bottom = new FormAttachment(76, 0);
        foundComposite.setLayoutData(data);
        formLayout = new FormLayout();
        foundComposite.setLayout(formLayout);

        // Vertical sash between lists and HTML
        Sash sash = new Sash(foundComposite, SWT.VERTICAL);
        sash.addSelectionListener(this);
        data = new FormData();
        data.top = new FormAttachment(0);
        data.bottom = new FormAttachment(100);
        // The sash starts at 30% of the found area's width, with the list attached to its left and
        // the browser to its right.
        data.left = new FormAttachment(30);
        sash.setLayoutData(data);

        // Composite for found list
        TaxmeComposite listFoundComposite = new TaxmeComposite(foundComposite, SWT.BORDER);
        data = new FormData();
        // The list and the browser both start at 8% of the found area's height, leaving a strip
        // empty above them.
        data.top = new FormAttachment(8, 0);
        data.bottom = new FormAttachment(100);
        data.left = new FormAttachment(0);
        data.right = new FormAttachment(sash, 0);
        listFoundComposite.setLayoutData(data);
        listFoundComposite.setLayout(new FillLayout());
        // Must run before any search, because it creates the IndexModel that search() delegates
        // to.
        createListViewer(listFoundComposite, callback);

        // Composite for found browser
        TaxmeComposite browserFoundComposite = new TaxmeComposite(foundComposite, SWT.BORDER);
        data = new FormData();
        data.top = new FormAttachment(8, 0);
        data.bottom = new FormAttachment(100);
        data.left = new FormAttachment(sash, 0);
        data.right = new FormAttachment(100);
        browserFoundComposite.setLayoutData(data);
        browserFoundComposite.setLayout(new FillLayout());

        // Add the browser
        browser = new Browser(browserFoundComposite, SWT.NONE);
        displayHTML();

        // Composite for description
        TaxmeComposite descriptionComposite = new TaxmeComposite(panel, SWT.BORDER);
        data = new FormData();
        data.left = new FormAttachment(0);
        data.right = new FormAttachment(100);
        data.top = new FormAttachment(foundComposite);
        data.bottom = new FormAttachment(88, 0);
        descriptionComposite.setLayoutData(data);
        formLayout = new FormLayout();
        descriptionComposite.setLayout(formLayout);

        // Description label
        Label descriptionLabel = new Label(descriptionComposite, SWT.NONE);
        descriptionLabel.setText("Description :");
        data = new FormData();
        data.left = new FormAttachment(0, 10);
        data.right = new FormAttachment(25, 0);
        data.top = new FormAttachment(0, 10);
        descriptionLabel.setLayoutData(data);

        // The new description
        description = new Text(descriptionComposite, SWT.BORDER);
        data = new FormData();
        data.left = new FormAttachment(descriptionLabel);
        data.right = new FormAttachment(100, -10);
        data.top = new FormAttachment(0, 10);
        description.setLayoutData(data);

        // Button update description
        Button changeDescription = new Button(descriptionComposite, SWT.PUSH);
        changeDescription.setText("Change description");
        changeDescription.setData(1);
        changeDescription.addSelectionListener(this);
        data = new FormData();
        data.left = new FormAttachment(0, 10);
        data.right = new FormAttachment(25, -10);
        data.top = new FormAttachment(description, 10);
        changeDescription.setLayoutData(data);

        // Button remove from list
        Button removeFromList = new Button(descriptionComposite, SWT.PUSH);
        removeFromList.setText("Remove from list");
        removeFromList.setData(2);
        removeFromList.addSelectionListener(this);
        data = new FormData();
        data.left = new FormAttachment(25, 0);
        data.right = new FormAttachment(50, -10);
        data.top = new FormAttachment(description, 10);
        removeFromList.setLayoutData(data);

        // Composite for new topic
        TaxmeComposite indexTopicComposite = new TaxmeComposite(panel, SWT.BORDER);
        data = new FormData();
        data.left = new FormAttachment(0);
        data.right = new FormAttachment(100);
        data.top = new FormAttachment(descriptionComposite);
        data.bottom = new FormAttachment(100);
        indexTopicComposite.setLayoutData(data);
        formLayout = new FormLayout();
        indexTopicComposite.setLayout(formLayout);

        // Label index topic name
        Label indexTopicLabel = new Label(indexTopicComposite, SWT.NONE);
        indexTopicLabel.setText("Index topic :");
        data = new FormData();
        data.left = new FormAttachment(0, 10);
        data.right = new FormAttachment(15, 0);
        data.top = new FormAttachment(0, 10);
        indexTopicLabel.setLayoutData(data);

        // The new topic name
        indexTopic = new Text(indexTopicComposite, SWT.BORDER);
        // keyReleased uses this to enable OK only while a topic name is present.
        indexTopic.addKeyListener(this);
        data = new FormData();
        data.left = new FormAttachment(indexTopicLabel);
        data.right = new FormAttachment(100, -10);
        data.top = new FormAttachment(0, 10);
        indexTopic.setLayoutData(data);

        // Button OK
        ok = new Button(indexTopicComposite, SWT.PUSH);
        ok.setText("OK");
        // Starts disabled because the topic field is empty; keyReleased turns it on after the
        // first key typed into that field.
        ok.setEnabled(false);
        ok.setData(4);
        ok.addSelectionListener(this);
        data = new FormData();
        data.left = new FormAttachment(20, 0);
        data.right = new FormAttachment(40, 0);
        data.top = new FormAttachment(indexTopic, 10);
        ok.setLayoutData(data);

        // Button Cancel
        Button cancel = new Button(indexTopicComposite, SWT.PUSH);
        cancel.setText("Cancel");
        cancel.setData(3);
        cancel.addSelectionListener(this);
        data = new FormData();
        data.left = new FormAttachment(60, 0);
        data.right = new FormAttachment(80, 0);
        data.top = new FormAttachment(indexTopic, 10);
        cancel.setLayoutData(data);
        return panel;
    }

    @Override
    protected Control createButtonBar(Composite parent) {
        return null;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        // A sash drag reports the new x in the parent's coordinates; the left attachment becomes
        // that absolute offset, so dragging to x=250 gives FormAttachment(0, 250), and the parent
        // is laid out again so the list and browser follow.
        if (e.getSource() instanceof Sash) {
            Sash sash = (Sash) e.getSource();
            ((FormData) sash.getLayoutData()).left = new FormAttachment(0, e.x);
            sash.getParent().layout();
        } else if (e.getSource() instanceof Button) {
            Button selectedButton = (Button) e.getSource();
            // Unboxes the Integer stored by setData; a button without an Integer tag would throw
            // here, but every button in this dialog sets one.
            int data = (Integer) selectedButton.getData();
            switch (data) {
            case 0:
                search();
                break;
            case 1:
                changeDescription();
                break;
            case 2:
                removeFromList();
                break;
            case 3:
                cancel();
                break;
            case 4:
                // Tag 4 is the last case, so the missing break has no effect.
                ok();
            }
        }
    }

    @Override
    public void widgetDefaultSelected(SelectionEvent e) {
    }

    @Override
    public void focusGained(FocusEvent e) {
    }

    @Override
    public void focusLost(FocusEvent e) {
    }

    @Override
    public void refreshView(HelpItem topic, String property) {
    }

    @Override
    public void refreshView(HelpRoot topic, String property) {
    }

    @Override
    public void selectionChanged(SelectionChangedEvent event) {
        if (event.getSource() instanceof ListViewer) {
            ListViewer viewer = (ListViewer) event.getSource();
            if (viewer.getSelection() instanceof StructuredSelection) {
                StructuredSelection selection = (StructuredSelection) viewer
                        .getSelection();
                // The selection list is used as is; its elements are treated as HelpItem because
                // the viewer's input holds HelpItem objects.
                selectedHelpItems = castList(selection.toList());
                // Only the first selected item is previewed; an empty selection yields null, and
                // displayHTML then returns without touching the browser.
                displayHTML((HelpItem) selection.getFirstElement());
            }
        }
    }

    /**
     * Create the list viewer for the found topics.
     *
     * @param parent the composite
     * @param pCallBack the callback
     */
    private void createListViewer(TaxmeComposite parent,
                                  IToolCommunicationGui pCallBack) {
        viewer = new ListViewer(parent);
        model = new IndexModel(callback, viewer);
        viewer.setContentProvider(model);
        viewer.setLabelProvider(model);
        // The input begins as an empty mutable ArrayList; removeFromList and ok read and change
        // this same instance, so it must stay a modifiable list of HelpItem.
        viewer.setInput(new java.util.ArrayList<HelpItem>());
        viewer.addSelectionChangedListener(this);
    }

    /**
     * Display the HTML document.
     *
     * @param item help item
     */
    private void displayHTML(HelpItem item) {
        if (item == null) {
            return;
        }
        // Directory and language are joined with no separator, then "/" and the topic are
        // appended; with a directory "/help/", language "de" and topic "a.html" the URL becomes
        // file:/help/de/a.html.
        String mainHelpDir = callback.toolGetCurrentMainHelpDirectory()
                            + callback.toolGetCurrentLanguage();

        // with full path name
        try {
            URL url = new URL("file:" + mainHelpDir + "/" + item.getTopic());
            // Checks the path part of the URL, so a missing topic file or a directory clears the
            // browser instead of loading an error page.
            File file = new File(url.getFile());
            if (file.exists() && !file.isDirectory()) {
                browser.setUrl(url.toExternalForm());
            } else {
                browser.setText("");
            }
        } catch (MalformedURLException e) {
            // On a malformed URL only a log entry is written; the browser keeps whatever it showed
            // before.
            LOG.error("Error displaying HTML: ", e);
        }
    }

    private void displayHTML() {
    }

    /**
     * Search the entered term in model.
     */
    private void search() {
        try {
            // Any exception from the model is logged and the dialog stays open, so a failed search
            // leaves the list unchanged.
            model.search(searchTerm.getText());
        } catch (Exception e) {
            LOG.error("Error searching term in index model: ", e);
        }
    }

    private void changeDescription() {
        // Renaming needs exactly one selected item; with none or several selected the button does
        // nothing. setName changes the HelpItem itself, and refresh redraws the labels.
        if (selectedHelpItems != null && selectedHelpItems.size() == 1) {
            selectedHelpItems.get(0).setName(description.getText());
            viewer.refresh();
        }
    }

    /**
     * An unchecked cast that returns the same list instance, so changes made through the result
     * also change the original list.
     */
    @SuppressWarnings("unchecked")
    private static <T> List<T> castList(List<?> input) {
        return (List<T>) input;
    }

    private void removeFromList() {
        if (selectedHelpItems != null && !selectedHelpItems.isEmpty()) {
            // openConfirm returns true only when the user confirms; otherwise nothing is removed.
            boolean hasToDeleteTopic = MessageDialog.openConfirm(this.getShell(), "Select an option",
                    "Would you really like to delete the selected topic ?");
            if (hasToDeleteTopic) {
                @SuppressWarnings("unchecked")
                List<HelpItem> input = castList((List<HelpItem>) viewer.getInput());
                for (HelpItem selectedHelpItem : selectedHelpItems) {
                    // List.remove drops only the first element equal to the selected item, so a
                    // duplicate entry would remain.
                    input.remove(selectedHelpItem);
                }
                viewer.setInput(input);
            }
        }
    }

    private void ok() {
        HelpItem newRootHelpItem = new HelpItem();
        // The new topic hangs under the main help index model supplied by the callback.
        newRootHelpItem.setParent(callback.toolGetMainHelpIndexModel());
        newRootHelpItem.setName(indexTopic.getText());
        // The selected items get the new topic as parent here; addItem below sets it for every
        // item in the list.
        if (selectedHelpItems != null) {
            for (HelpItem selectedHelpItem : selectedHelpItems) {
                selectedHelpItem.setParent(newRootHelpItem);
            }
        }
        
        @SuppressWarnings("unchecked")
        List<HelpItem> input = castList((List<HelpItem>) viewer.getInput());
        // Every entry still in the list becomes a child of the new topic, not only the selected
        // ones; entries removed earlier are left out.
        for( HelpItem item : input) {
        	newRootHelpItem.addItem(item);
        }
        // The root is found by position, so this throws IndexOutOfBoundsException if the shared
        // help model holds fewer than three roots.
        HelpContentHandler.getInstance().getHelpModel().getRoots().get(2).addItem(newRootHelpItem);

        // The owning window is refreshed with that same root and an empty property string so the
        // new topic becomes visible there.
        this.indexGui.refreshView(HelpContentHandler.getInstance().getHelpModel().getRoots().get(2), "");
        
        this.close();
    }

    private void cancel() {
        this.close();
    }

    @Override
    public boolean close() {
        // Drops the reference to the IndexModel before the standard close disposes the shell.
        model = null;
        return super.close();
    }

    @Override
    public void keyPressed(KeyEvent e) {
    }

    @Override
    public void keyReleased(KeyEvent e) {
        // Any text, including only spaces, enables OK; the check runs only on key release in the
        // topic field.
        if (indexTopic.getText().equals("")) {
            ok.setEnabled(false);
        } else {
            ok.setEnabled(true);
        }
    }
}
