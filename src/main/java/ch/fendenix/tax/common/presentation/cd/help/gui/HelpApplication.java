package ch.fendenix.tax.common.presentation.cd.help.gui;

import ch.fendenix.tax.common.presentation.cd.Messages;
import ch.fendenix.tax.common.presentation.cd.TaxmeConfig;
import ch.fendenix.tax.common.presentation.cd.TaxmeController;
import ch.fendenix.tax.common.presentation.cd.action.menu.HelpAboutAction;
import ch.fendenix.tax.common.presentation.cd.help.action.BackAction;
import ch.fendenix.tax.common.presentation.cd.help.action.ExitAction;
import ch.fendenix.tax.common.presentation.cd.help.action.ForwardAction;
import ch.fendenix.tax.common.presentation.cd.help.action.HelpIndexAction;
import ch.fendenix.tax.common.presentation.cd.help.action.HelpTaxmeAction;
import ch.fendenix.tax.common.presentation.cd.help.action.HelpWegleitungAction;
import ch.fendenix.tax.common.presentation.cd.help.gui.model.HelpTreeContentProvider;
import ch.fendenix.tax.common.presentation.cd.help.gui.model.HelpTreeLabelProvider;
import ch.fendenix.tax.common.presentation.cd.help.model.HelpItem;
import ch.fendenix.tax.common.presentation.cd.help.model.HelpModel;
import ch.fendenix.tax.common.presentation.cd.help.model.HelpRoot;
import ch.fendenix.tax.common.presentation.cd.help.parser.HelpContentHandler;
import ch.fendenix.tax.common.presentation.cd.resourcetools.IToolCommunicationGui;
import ch.fendenix.tax.common.presentation.cd.resourcetools.action.ToolEditOnMainHelpAction;
import ch.fendenix.tax.common.presentation.cd.resourcetools.action.ToolHelpIndexAction;
import ch.fendenix.tax.common.presentation.cd.resourcetools.action.ToolHelpTreeStructureAction;
import ch.fendenix.tax.common.presentation.cd.resourcetools.action.ToolHtmlEditorSetAction;
import ch.fendenix.tax.common.presentation.cd.util.BrowserNotSupportedException;
import ch.fendenix.tax.common.presentation.cd.util.BrowserUtil;
import ch.fendenix.tax.common.transfer.failure.ApplicationException;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.action.CoolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.action.StatusLineManager;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ITreeViewerListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeExpansionEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.window.ApplicationWindow;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.LocationAdapter;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Sash;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Application callBack class for the auxiliary tool.
 */
public class HelpApplication extends ApplicationWindow implements SelectionListener, ISelectionChangedListener,
        IToolCommunicationGui {

    private static final Logger LOG = LoggerFactory.getLogger(HelpApplication.class);

    private final ExitAction exitAction;

    private final HelpAboutAction helpAction;

    private final BackAction backAction = new BackAction(this);

    private final ForwardAction forwardAction = new ForwardAction(this);

    private final HelpIndexAction helpIndexAction;

    private final HelpTaxmeAction helpTaxmeAction;

    private final HelpWegleitungAction helpWegleitungAction;

    private Browser browser;

    private final HelpModel helpModel;

    private TabFolder tabFolder;

    private TreeViewer viewer;

    private final ArrayList<TreeViewer> viewers;

    // whether the help index tab and menu entry are shown

    private boolean helpIndexEnable;

    /**
     * Navigation history of nine slots, filled with empty strings so that the equals("") test in
     * selectionChanged works without null checks. Slot 4 is taken as the current selection. Slot 5
     * receives the next one before everything shifts down by one.
     */
    private final Object[] selections = {
        "", "", "", "", "", "", "", "", ""
    };

    private ExplicitHelpItem explicitHelpItem = null;

    /**
     * Resolves a help id given to the constructor to its root and item, so that the opening window
     * can show that topic and select it. The path list holds the items from the root down to the
     * match, the match included.
     */
    private class ExplicitHelpItem {

        private final String helpId;

        private final HelpRoot root;

        private final LinkedList<HelpItem> path = new LinkedList<>();

        private final HelpItem helpItem;

        public ExplicitHelpItem(String helpId) {
            this.helpId = helpId;

            // find help id
            for (HelpRoot searchRoot : helpModel.getRoots()) {
                // The same path list is passed for every root. On a miss, findPath removes each
                // item it added, so the list is empty again before the next root is searched.
                HelpItem recursiveItem = findPath(searchRoot.getItems(), path);
                if (recursiveItem != null) {
                    root = searchRoot;
                    helpItem = recursiveItem;
                    return;
                }
            }
            // No root contains the id, so root and helpItem stay null. The tab and viewer code
            // then matches nothing, because no HelpRoot ever equals null.
            root = null;
            helpItem = null;
        }

        /**
         * Depth-first search that returns the first item whose id equals helpId. The current path
         * is kept as a stack: an item is pushed before its subtree is searched and popped only
         * when nothing is found there. For a match at root child A, then child B, the path ends as
         * [A, B].
         */
        private HelpItem findPath(List<HelpItem> items, LinkedList<HelpItem> currentPath) {
            for (HelpItem item : items) {
                currentPath.add(item);

                // The comparison is called on helpId. Items with a null id are skipped, but a null
                // helpId would throw here. The constructor only creates this object for a
                // non-empty id.
                if (helpId.equals(item.getId())) {
                    return item;
                }
                HelpItem recursiveItem = findPath(item.getItems(), currentPath);
                if (recursiveItem != null) {
                    return recursiveItem;
                }

                currentPath.removeLast();
            }
            return null;
        }
    }

    /**
     * Initialize the application.
     */
    public HelpApplication(Shell shell, String initialHelpItemId) {
        super(shell);

        // determine if the help index is to be shown
        String indexEnable = TaxmeConfig.getString("HelpIndexEnabled");
        // Only the exact value "false" hides the index. A missing key or any other value leaves it
        // shown.
        if (indexEnable != null && indexEnable.equals("false")) {
            helpIndexEnable = false;
        } else {
            helpIndexEnable = true;
        }

        // The model must be loaded before the actions and bars are set up. createContents and
        // createMenuManager read it together with helpIndexEnable.
        helpModel = HelpContentHandler.getInstance().getHelpModel();

        exitAction = new ExitAction(this);
        helpAction = new HelpAboutAction();

        helpIndexAction = new HelpIndexAction(this);
        helpTaxmeAction = new HelpTaxmeAction(this);
        helpWegleitungAction = new HelpWegleitungAction(this);

        viewers = new ArrayList<>();

        // These calls only request the bars. ApplicationWindow builds them later through the
        // create...Manager overrides. Those overrides use the action fields, so the fields must be
        // assigned before this point.
        addMenuBar();
        addCoolBar(SWT.NONE);
        addStatusLine();

        // A null or empty id means no preselection. displayHTML() then falls back to the main
        // application's current help file.
        if (initialHelpItemId != null && !"".equals(initialHelpItemId)) {
            explicitHelpItem = new ExplicitHelpItem(initialHelpItemId);
        } else {
            explicitHelpItem = null;
        }
    }

    public HelpApplication(Shell shell) {
        this(shell, null);
    }

    @Override
    public String toolGetCurrentShortHelpFileNameOnField(String sKey) {
        // not implemented, not needed
        return null;
    }

    /**
     * Creates the window contents: the navigation tabs, the sash and the browser.
     *
     * @see org.eclipse.jface.window.Window#createContents(org.eclipse.swt.widgets.Composite)
     */
    @Override
    protected Control createContents(Composite parent) {
        getShell().setText(Messages.configurableTranslate("taxme.cd.help.title"));
        getShell().setSize(800, 600);

        // One tab is built per root, in model order. When the index is disabled, the last root is
        // left out, which assumes the index is the last root. Example: three roots with the index
        // off gives tabs 0 and 1 only.
        int size = helpModel.getRoots().size();

        if (!helpIndexEnable) {
            size--;
        }
        Composite main = new Composite(parent, SWT.NONE);
        FormLayout formLayout = new FormLayout();
        main.setLayout(formLayout);

        final Sash sash = new Sash(main, SWT.VERTICAL);
        sash.addSelectionListener(this);
        FormData data = new FormData();
        data.top = new FormAttachment(0, 0);
        // The sash runs the full height of its parent.
        data.bottom = new FormAttachment(100, 0); // Stretch the
        // sash the
        // full height
        // of the
        // sash's
        // parent.
        data.left = new FormAttachment(30, 0); // Initial position
        // of the sash.
        sash.setLayoutData(data);

        Composite navigationPart = new Composite(main, SWT.BORDER);

        data = new FormData();
        data.top = new FormAttachment(0, 0);
        // The left part runs the full height and stays attached to the sash's current position.
        data.bottom = new FormAttachment(100, 0); // Stretch the
        // left side
        // to the
        // full height
        // of the
        // sash's
        // parent.
        data.left = new FormAttachment(0, 0);
        data.right = new FormAttachment(sash, 0); // The right side
        // must be
        // fixed at the
        // sash' current
        // position.
        navigationPart.setLayoutData(data);

        Composite viewPart = new Composite(main, SWT.BORDER);
        data = new FormData();
        data.top = new FormAttachment(0, 0);
        // The right part runs the full height and starts at the sash.
        data.bottom = new FormAttachment(100, 0); // Stretch
        // the right
        // side to the
        // full height
        // of the
        // sash's
        // parent.
        data.left = new FormAttachment(sash, 0); // The left side
        // must be fixed
        // at the sash'
        // current
        // position.
        data.right = new FormAttachment(100, 0);
        viewPart.setLayoutData(data);
        viewPart.setLayout(new FillLayout());

        this.tabFolder = new TabFolder(navigationPart, SWT.TOP);
        navigationPart.setLayout(new FillLayout());

        try {
            // Without a browser the help window cannot work, so the checked failure is rethrown as
            // an unchecked ApplicationException.
            browser = BrowserUtil.createBrowser(viewPart, false);
        } catch (BrowserNotSupportedException e) {
            throw new ApplicationException("Failed to create browser window.", e);
        }
        browser.addLocationListener(new LocationAdapter() {

            /**
             * Notification that a new page is being displayed in the view.
             *
             * @param event the LocationEvent
             */
            @Override
            public void changed(LocationEvent event) {
                // The browser history alone decides whether back and forward are enabled. This
                // runs after every page change, including changes caused by back() and forward().
                backAction.setEnabled(browser.isBackEnabled());
                forwardAction.setEnabled(browser.isForwardEnabled());
            }
        });

        for (int i = 0; i < size; i++) {
            HelpRoot root = helpModel.getRoots().get(i);
            TabItem item = new TabItem(tabFolder, SWT.NONE);
            item.setText(root.getName());

            Composite composite = new Composite(tabFolder, SWT.BORDER);
            composite.setLayout(new FillLayout());
            item.setControl(composite);

            createViewer((Composite) item.getControl(), root);

            // The tab holding the explicit item is selected. The item itself is expanded and
            // selected in createViewer.
            if (explicitHelpItem != null && root == explicitHelpItem.root) {
                tabFolder.setSelection(item);
            }
        }

        parent.layout();
        return main;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        Sash sash = (Sash) e.getSource();
        FormData data = (FormData) sash.getLayoutData();
        // The sash is moved by reattaching it at an absolute pixel offset e.x instead of the
        // initial 30%. The neighbouring composites follow because they are attached to the sash.
        data.left = new FormAttachment(0, e.x);
        sash.getParent().layout();
    }

    @Override
    public void widgetDefaultSelected(SelectionEvent e) {
        // not defined
    }

    /**
     * Creates the menu bar.
     *
     * @return the menu manager
     * @see org.eclipse.jface.window.ApplicationWindow#createMenuManager()
     */
    @Override
    protected MenuManager createMenuManager() {
        MenuManager menuBar = new MenuManager("");
        MenuManager menuFile = new MenuManager(Messages.configurableTranslate("menu.file"), "menu.file");
        MenuManager menuHelp = new MenuManager(Messages.configurableTranslate("menu.help"), "menu.help");
        MenuManager menuNavigate = new MenuManager(Messages.configurableTranslate("menu.navigate"), "menu.navigate");
        MenuManager menuTools = null;

        menuBar.add(menuFile);
        menuBar.add(menuNavigate);
        menuBar.add(menuHelp);
        menuFile.add(exitAction);
        menuFile.add(new Separator());
        menuHelp.add(helpAction);
        menuNavigate.add(backAction);
        menuNavigate.add(forwardAction);
        menuNavigate.add(new Separator());
        menuNavigate.add(helpWegleitungAction);
        menuNavigate.add(helpTaxmeAction);
        // The index action follows the same HelpIndexEnabled switch as the index tab.
        if (helpIndexEnable) {
            menuNavigate.add(helpIndexAction);
        }

        // add additional tools menu
        String sToolsEnabled = TaxmeConfig.getString("ToolsEnabled");
        // Tool actions are added only when ToolsEnabled is exactly "true"; a missing key counts as
        // off.
        if (sToolsEnabled != null && sToolsEnabled.equals("true")) {
            menuTools = new MenuManager(Messages.configurableTranslate("menu.tools"), "menu.tools");

            menuBar.add(menuTools);

            ToolHelpIndexAction toolHelpIndexAction = new ToolHelpIndexAction(this);
            menuTools.add(toolHelpIndexAction);

            ToolHelpTreeStructureAction toolHelpTreeStructureAction = new ToolHelpTreeStructureAction(this);
            menuTools.add(toolHelpTreeStructureAction);

            ToolEditOnMainHelpAction toolEditOnMainHelpAction = new ToolEditOnMainHelpAction(this);
            menuTools.add(toolEditOnMainHelpAction);

            ToolHtmlEditorSetAction toolHtmlEditorSetAction = new ToolHtmlEditorSetAction(this);
            menuTools.add(toolHtmlEditorSetAction);
        }
        return menuBar;
    }

    /**
     * Creates the cool bar with the back and forward actions.
     *
     * @param style style of the created manager
     *
     * @return a cool bar manager
     *
     * @see org.eclipse.jface.window.ApplicationWindow#createCoolBarManager(int)
     */
    @Override
    protected CoolBarManager createCoolBarManager(int style) {

        CoolBarManager coolBarManager = new CoolBarManager(style);

        // Create toolbars.
        ToolBarManager tbm = new ToolBarManager(SWT.WRAP | SWT.FLAT);
        // Add all ContributionItems here
        tbm.add(backAction);
        tbm.add(forwardAction);

        // Both start disabled until the first page loads. The browser's location listener then
        // keeps them updated.
        backAction.setEnabled(false);
        forwardAction.setEnabled(false);

        coolBarManager.add(tbm);
        return coolBarManager;
    }

    /**
     * Creates the status line manager.
     *
     * @return create status manager
     * @see org.eclipse.jface.window.ApplicationWindow#createStatusLineManager()
     */
    @Override
    protected StatusLineManager createStatusLineManager() {
        // Status Line
        return new StatusLineManager();
    }

    /**
     * One viewer is built per tab, and each is remembered in viewers for toolRefreshTreeStructures.
     * The field viewer ends up as the last tree built; selectionChanged later changes it to the
     * tree that was clicked.
     */
    private void createViewer(Composite itemComposite, HelpRoot root) {
        TreeViewer viewer = new TreeViewer(itemComposite, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);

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

        this.viewer = viewer;
        viewers.add(viewer);

        HelpTreeContentProvider contentProvider = new HelpTreeContentProvider();
        viewer.setContentProvider(contentProvider);

        HelpTreeLabelProvider labelProvider = new HelpTreeLabelProvider();
        viewer.setLabelProvider(labelProvider);

        viewer.setInput(root);
        viewer.addSelectionChangedListener(this);

        // Setting the selection with reveal raises a selection event, so selectionChanged runs and
        // shows the topic. It also records the selection in the history.
        if (explicitHelpItem != null && root == explicitHelpItem.root) {
            viewer.expandToLevel(explicitHelpItem.helpItem, TreeViewer.ALL_LEVELS);

            StructuredSelection select = new StructuredSelection(explicitHelpItem.helpItem);
            viewer.setSelection(select, true);
        }
    }

    /**
     * return viewer
     *
     * @return active viewer
     */
    public TreeViewer getViewer() {
        return viewer;
    }

    @Override
    public void selectionChanged(SelectionChangedEvent event) {
        // The active viewer follows the tree where the selection changed. getViewer and
        // toolGetCurrentFullHTMLFileName depend on this.
        viewer = (TreeViewer) event.getSource();

        // Hier ist der richtige Ort den angeklickten Pfad zu speichern
        if (viewer.getSelection() instanceof StructuredSelection) {
            StructuredSelection selection = (StructuredSelection) viewer.getSelection();
            // The first selection fills slot 4. Each later one goes into slot 5, and the shift
            // moves it to slot 4 and the previous one to slot 3. The oldest entry drops out of
            // slot 0, and slot 8 keeps its old value.
            if (selections[4].equals("")) {
                selections[4] = selection;
            } else {
                selections[5] = selection;
                System.arraycopy(selections, 1, selections, 0, selections.length - 1);
            }

            if (!selection.isEmpty()) {
                // Tree elements are assumed to be HelpItem objects, as provided by
                // HelpTreeContentProvider.
                HelpItem itemSelected = (HelpItem) selection.getFirstElement();
                displayHTML(itemSelected);
            }

            // Focus returns to the shell after each selection.
            getShell().forceFocus();
        }
    }

    /**
     * Method getSelections returns all selections.
     *
     * @return Object[]
     */
    public Object[] getSelections() {
        return selections;
    }

    /**
     * Method showCurrent shows current selection.
     */
    public void showCurrent() {
        displayHTML();
    }

    private void displayHTML(String topicFilename) {

        // The directory and the language are concatenated with no separator, so the language
        // string must carry any separator it needs. Example: "help/" + "de" gives "help/de".
        String mainHelpDir = toolGetCurrentMainHelpDirectory() + toolGetCurrentLanguage();

        try {
            // create a URL pointing to our HelpFile

            URL url = new URL("file:" + mainHelpDir + File.separator + topicFilename);

            File file = new File(url.getFile());

            // A missing file or a directory shows about:blank instead of an error page.
            if (file.exists() && !file.isDirectory()) {

                String newUrl = url.toExternalForm();

                // if URL is same as the one currently being shown, do nothing

                if (!newUrl.equals(browser.getUrl())) {
                    // otherwise, navigate to the new one
                    browser.setUrl(newUrl);
                }
            } else {
                // if the file doesn't exist, show a blank page
                browser.setUrl("about:blank");
            }
        } catch (MalformedURLException e) {
            LOG.error("Errro displaying HTML help: ", e);
        }
    }

    private void displayHTML() {

        // An explicit item is shown only once; an unknown id shows nothing of its own. After that,
        // the main application's current help file is used. When that file name is null or empty, 0001.htm is shown.
        if (explicitHelpItem != null && explicitHelpItem.helpItem != null) {
            displayHTML(explicitHelpItem.helpItem);
            // display explicitHelpItem only once, so delete it.
            explicitHelpItem = null;
            return;
        }

        String fileName = TaxmeController.getInstance().getApp().toolGetCurrentMainHelpFileName();
        if (fileName == null || fileName.equals("")) {
            fileName = "0001.htm";
        }
        displayHTML(fileName);
    }

    private void displayHTML(HelpItem item) {
        displayHTML(item.getTopic());
    }

    public Browser getBrowser() {
        return browser;
    }

    public TabFolder getTabFolder() {
        return tabFolder;
    }

    /**
     * Gets all error messages out of all nls properties files, combines the same (value) entries and appends the new
     * ones.
     *
     * @return a Map allNlsErrorMessages
     */
    @Override
    public Map<?, ?> toolGetAllNlsErrorMessages() {
        // not implemented, not needed
        return null;
    }

    /**
     * Returns all avaialable languages for the nls PROPERTIES files.
     *
     * @return a List with the availableLanguages
     */
    @Override
    public List<?> toolGetAvailableLanguages() {
        // not implemented, not needed
        return null;
    }

    /**
     * Returns the full name of the current html file with the correct path.
     *
     * @return the name
     */
    @Override
    public String toolGetCurrentFullHTMLFileName() {

        // An empty selection names no file. As in displayHTML, the language is added to the directory.
        if (viewer.getSelection() instanceof StructuredSelection) {
            StructuredSelection selection = (StructuredSelection) viewer.getSelection();
            HelpItem itemSelected = (HelpItem) selection.getFirstElement();
            if (itemSelected == null) {
                return null;
            }

            String mainHelpDir = toolGetCurrentMainHelpDirectory() + toolGetCurrentLanguage();

            return new File(mainHelpDir + File.separator + itemSelected.getTopic()).getAbsolutePath();
        }
        return null;
    }

    /**
     * Returns the current language.
     *
     * @return the language
     */
    @Override
    public String toolGetCurrentLanguage() {
        return TaxmeController.getInstance().getLanguage();
    }

    /**
     * Returns the current main help directory.
     *
     * @return the string representing the current main help directory name
     */
    @Override
    public String toolGetCurrentMainHelpDirectory() {
        return TaxmeConfig.getMainhelpDir();
    }

    /**
     * Returns the current main help file name.
     *
     * @return the string representing the current main help file name
     */
    @Override
    public String toolGetCurrentMainHelpFileName() {
        // Returns only the last path segment of the browser's URL. A URL that cannot be parsed is
        // logged and yields "".
        try {
            URL url = new URL(browser.getUrl());
            return new File(url.getFile()).getName();
        } catch (MalformedURLException e) {
            LOG.error("Errro getting current mainHelp file name: ", e);
            return "";
        }
    }

    /**
     * Returns the current main help name.
     *
     * @return the string representing the current main help name
     */
    @Override
    public String toolGetCurrentMainHelpName() {
        // not implemented, not needed
        return null;
    }

    /**
     * Returns a List of errorIDs for the current screen
     *
     * @return the List of error ids
     */
    @Override
    public List<?> toolGetCurrentScreenErrorIds() {
        // not implemented, not needed
        return null;
    }

    /**
     * Returns the current screen name
     *
     * @return the String representing current screen name
     */
    @Override
    public String toolGetCurrentScreenName() {
        // not implemented, not needed
        return null;
    }

    /**
     * This method return the name of the current shorthelp directory name This string is needed to construct the path
     * of the shorthelp.
     *
     * @return the string representing the current short help directory name
     */
    @Override
    public String toolGetCurrentShortHelpDirectory() {
        // not implemented, not needed
        return null;
    }

    /**
     * Method to get the current short help file name.
     *
     * @return the string representing the current short help file name
     */
    @Override
    public String toolGetCurrentShortHelpFileName() {
        // not implemented, not needed
        return null;
    }

    /**
     * Method to get full name of editor
     *
     * @return full name of editor
     */
    @Override
    public String toolGetFullHtmlEditorName() {
        return TaxmeConfig.getString("ToolHtmlEditorName");
    }

    /**
     * Returns a vector with containing all model data of the file to read
     *
     * @param sFileName the name of the file
     *
     * @return list with the data
     */
    @Override
    public List<?> toolGetGuiModelAsVector(String sFileName) {
        // not implemented, not needed
        return null;
    }

    /**
     * Returns a HashMap with containing the model names as keys and message codes as values.
     *
     * @return list with the data
     */
    @Override
    public HashMap<?, ?> toolGetGuiModelConfigEntries() {
        // not implemented, not needed
        return null;
    }

    /**
     * Returns the HelpIndex model, the third root of the help model.
     *
     * @return the main help index tree
     */
    @Override
    public HelpRoot toolGetMainHelpIndexModel() {
        // The index is assumed to be the third root, at index 2.
        return helpModel.getRoots().get(2);
    }

    /**
     * Returns the actual selected main help tree
     *
     * @return the actual selected main help tree
     */
    @Override
    public HelpRoot toolGetMainHelpModel() {
        // The tab index maps straight to the root index. This holds because tabs are created in
        // root order. Any other tab index falls through to root 2.
        if (tabFolder.getSelectionIndex() == 0) {
            return helpModel.getRoots().get(0);
        }
        if (tabFolder.getSelectionIndex() == 1) {
            return helpModel.getRoots().get(1);
        }
        return helpModel.getRoots().get(2);
    }

    /**
     * Gets the navigation list from the file.
     *
     * @return Vector
     */
    @Override
    public List<?> toolGetNavigationFromFile() {
        // not implemented, not needed
        return null;
    }

    /**
     * Returns HashMap with containing the data of the navigation nls property file
     *
     * @return hashMap with the data
     */
    @Override
    public HashMap<?, ?> toolGetNavigationNls() {
        // not implemented, not needed
        return null;
    }

    /**
     * Method to get the info if Errors/Warnings are enabled
     *
     * @return boolean if Errors/Warnings are enabled
     */
    @Override
    public boolean toolIsErrorsWarningsEnabled() {
        // not implemented, not needed
        return false;
    }

    /**
     * Method to get the info if GuiModels are enabled
     *
     * @return boolean if GuiModels are enabled
     */
    @Override
    public boolean toolIsGuiModelsEnabled() {
        // not implemented, not needed
        return false;
    }

    /**
     * Method to get the info if the Helpindex is enabled
     *
     * @return boolean if the help index is enabled
     */
    @Override
    public boolean toolIsHelpIndexEnabled() {
        // always enabled
        return true;
    }

    /**
     * Method to get the info if help mapping is enabled
     *
     * @return boolean if help mapping is enabled
     */
    @Override
    public boolean toolIsHelpMappingEnabled() {
        // not implemented, not needed
        return false;
    }

    /**
     * Method to get the info if HelpTreeStructureEdit is enabled
     *
     * @return boolean if HelpTreeStructureEdit is enabled
     */
    @Override
    public boolean toolIsHelpTreestructureEnabled() {
        return true;
    }

    /**
     * Method to get the info if HtmlEdit(on main help) is enabled
     *
     * @return boolean if HtmlEdit Main is enabled
     */
    @Override
    public boolean toolIsHtmlEditOnMainHelpEnabled() {
        // Only the exact value "true" enables editing.
        String sMainHelpEnabled = TaxmeConfig.getString("ToolEditMainHelpEnabled");
        if (sMainHelpEnabled != null && sMainHelpEnabled.equals("true")) {
            return true;
        }
        return false;
    }

    /**
     * Method to get the info if HtmlEdit(on mainpanel) code is enabled
     *
     * @return boolean if HtmlEdit is on mainpanel enabled
     */
    @Override
    public boolean toolIsHtmlEditOnMainPanelHelpEnabled() {
        // not implemented, not needed
        return false;
    }

    /**
     * Method to get the info if HtmlEdit(on shortpanel) is enabled
     *
     * @return boolean if HtmlEdit is on shortpanel enabled
     */
    @Override
    public boolean toolIsHtmlEditOnShortHelpEnabled() {
        // not implemented, not needed
        return false;
    }

    /**
     * Method to get the info if MainNavigation is enabled
     *
     * @return boolean if mainNavigation is enabled
     */
    @Override
    public boolean toolIsMainNavigationEnabled() {
        // not implemented, not needed
        return false;
    }

    /**
     * Reloads and reshowa the current html file with the correct path.
     */
    @Override
    public void toolRefreshCurrentHTML() {
        browser.refresh();
    }

    /**
     * Refreshs the alldataEditPanel it contains the errors/warnings edit screen
     */
    @Override
    public void toolRefreshErrorsWarnings() {
        // not implemented, not needed
    }

    /**
     * refresh GuiModel data in table
     */
    @Override
    public void toolRefreshGuiModels() {
        // not implemented, not needed
    }

    /**
     * refresh help mapping trees
     */
    @Override
    public void toolRefreshHelpMappings() {
        // not implemented, not needed
    }

    /**
     * Refreshs the editNavigation Panel it contains the NLS edit Panel
     */
    @Override
    public void toolRefreshNavigation() {
        // not implemented, not needed
    }

    /**
     * Refreshs the visualization of the trees if they are changed.
     */
    @Override
    public void toolRefreshTreeStructures() {

        // Every tree is refreshed. A nonempty selection in any of them redisplays its topic, so
        // when several trees have selections, the last one shown wins.
        for (TreeViewer viewer : viewers) {
            viewer.refresh();

            if (viewer.getSelection() instanceof StructuredSelection) {
                StructuredSelection selection = (StructuredSelection) viewer.getSelection();
                if (!selection.isEmpty()) {
                    HelpItem itemSelected = (HelpItem) selection.getFirstElement();
                    displayHTML(itemSelected);
                }
            }
        }

        getShell().forceFocus();
    }

    /**
     * Save all the error mesages in all the available languages.
     *
     * @param allNlsErrorMessages Map to store all the data
     */
    @Override
    public void toolSaveAllNlsErrorMessages(Map allNlsErrorMessages) {
        // not implemented, not needed
    }

    /**
     * Stores all model names to the special file
     *
     * @param vGuiModel the vector with the data
     * @param sFileName the name of the file to save
     */
    @Override
    public void toolSaveGuiModelFromVector(List vGuiModel, String sFileName) {
        // not implemented, not needed
    }

    /**
     * Save how the shortHelp files are mapped to the MainHelp name.
     *
     * @param mainHelp  the main help name e.g. ap0001.htm
     * @param shortHelp the short help name e.g. CNamasa.htm
     */
    @Override
    public void toolSaveHelpMapping(String mainHelp, String shortHelp) {
        // not implemented, not needed
    }

    /**
     * Sets the full name and path of the html editor
     *
     * @param sFile the name
     */
    @Override
    public void toolSaveHtmlEditorName(String sFile) {
        TaxmeConfig.setValue("ToolHtmlEditorName", sFile);
    }

    /**
     * Stores the tree structure starting with the parameter root as a node to the storage device.
     *
     * @param root the root
     */
    @Override
    public void toolSaveMainHelpIndexTree(HelpItem root) {
        // not implemented, not needed
    }

    /**
     * Stores the tree structure starting with the parameter root as a node to the storage device.
     *
     * @param root the root
     */
    @Override
    public void toolSaveMainHelpTrees(HelpItem root) {
        // not implemented, not needed
    }

    /**
     * Stores HashMap with data to the special file
     *
     * @param navigationNls the nls to save
     */
    @Override
    public void toolSaveNavigationNls(HashMap navigationNls) {
        // not implemented, not needed
    }

    /**
     * Return the shell of the Help-Window to make sure the messages are handled in this Shell / window instance if
     * needed by tools.
     *
     * @return the shell
     */
    @Override
    public Shell getCallBackShell() {
        return getShell();
    }

    public void back() {
        browser.back();
    }

    public void forward() {
        browser.forward();
    }

    public ExplicitHelpItem getExplicitHelpItem() {
        return explicitHelpItem;
    }

    protected void setExplicitHelpItem(ExplicitHelpItem explicitHelpItem) {
        this.explicitHelpItem = explicitHelpItem;
    }
}
