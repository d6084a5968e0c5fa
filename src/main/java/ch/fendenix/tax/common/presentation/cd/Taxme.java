/*
 * Builds and drives the application's main JFace window: the menu bar, cool bar with a single
 * toolbar, status line, and a content area that shows either the declaration panels of a swappable
 * composite manager or a welcome browser page. `newInstance` picks the implementation (a
 * ServiceLoader provider first, else a registered zero-arg constructor) and then calls `init`,
 * which must run before the window opens because JFace builds the menu and cool bar managers
 * during it. Action enablement is recomputed from `TaxmeController` state by `setMenuState`, while
 * undo/redo enablement arrives separately through the undo/redo listener callback. Window bounds
 * and short-help visibility are persisted per mode in `TaxmeConfig`, and the resource-tool
 * interface exposes current help file names and screen keys to external editing tools.
 */
package ch.fendenix.tax.common.presentation.cd;

import ch.fendenix.tax.common.engine.util.EngineUtil;
import ch.fendenix.tax.common.presentation.bd.cd.UndoRedoSnapshot;
import ch.fendenix.tax.common.presentation.cd.action.ActionRegistry;
import ch.fendenix.tax.common.presentation.cd.action.DocumentAction;
import ch.fendenix.tax.common.presentation.cd.action.menu.ChangeLayoutAction;
import ch.fendenix.tax.common.presentation.cd.action.menu.FileExitAction;
import ch.fendenix.tax.common.presentation.cd.action.menu.FileHistoryOpenAction;
import ch.fendenix.tax.common.presentation.cd.action.menu.FontSizeContributionItem;
import ch.fendenix.tax.common.presentation.cd.action.menu.HelpAboutAction;
import ch.fendenix.tax.common.presentation.cd.action.menu.HelpShorthelpAction;
import ch.fendenix.tax.common.presentation.cd.action.menu.UtilSelectLanguageAction;
import ch.fendenix.tax.common.presentation.cd.action.menu.UtilSetFontSizeAction;
import ch.fendenix.tax.common.presentation.cd.action.menu.ViewSelectModeAction;
import ch.fendenix.tax.common.presentation.cd.help.model.HelpItem;
import ch.fendenix.tax.common.presentation.cd.help.model.HelpRoot;
import ch.fendenix.tax.common.presentation.cd.parts.HelpPart;
import ch.fendenix.tax.common.presentation.cd.resourcetools.IToolCommunicationGui;
import ch.fendenix.tax.common.presentation.cd.resourcetools.action.ToolEditOnMainHelpAction;
import ch.fendenix.tax.common.presentation.cd.resourcetools.action.ToolEditOnShortHelpAction;
import ch.fendenix.tax.common.presentation.cd.resourcetools.action.ToolHelpMappingAction;
import ch.fendenix.tax.common.presentation.cd.resourcetools.action.ToolHtmlEditorSetAction;
import ch.fendenix.tax.common.presentation.cd.util.BrowserNotSupportedException;
import ch.fendenix.tax.common.presentation.cd.util.BrowserUtil;
import ch.fendenix.tax.common.presentation.cd.util.DialogUtil;
import ch.fendenix.tax.common.presentation.cd.util.FileHistory;
import ch.fendenix.tax.common.presentation.cd.util.GuiUtil;
import ch.fendenix.tax.common.presentation.cd.util.OsSupport;
import ch.fendenix.tax.common.presentation.cd.widgets.ClassicCompositeManager;
import ch.fendenix.tax.common.presentation.cd.widgets.HorizontalCompositeManager;
import ch.fendenix.tax.common.presentation.cd.widgets.TaxmeCompositeManager;
import ch.fendenix.tax.common.presentation.common.Mode;
import ch.fendenix.tax.common.transfer.dto.ExpertDisplayInfoDTO;
import ch.fendenix.tax.common.transfer.dto.WizardDisplayInfoDTO;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.ServiceLoader;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.CoolBarManager;
import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.action.StatusLineManager;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.jface.window.ApplicationWindow;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Main application window; it also receives undo/redo state changes, and it serves as the callback
 * GUI for the help-editing tools.
 */
public class Taxme extends ApplicationWindow implements IToolCommunicationGui, UndoRedoSnapshot.UndoRedoStateListener {

	private static final Logger LOG = LoggerFactory.getLogger(Taxme.class);

	public static final String SYSPROP_MODELRELOAD_ENABLED = "model.reload.enabled";

	public static final String SYSPROP_MODELRELOAD_BASEDIR = "model.reload.basedir";

	public static final String SYSPROP_MODELRELOAD_XMLCONF_PATHRELATIVE = "model.reload.xmlconf.pathrelative";

	public static final String BROWSER_ACTION_KEY = "menu.browser.path";

	public static final String BROWSER_PATH_KEY = "browser.path";

	public static final String USE_BROWSER_PATH_KEY = "browser.path.use";

	public static final String SET_BROWSER_TITLE = "label.dialog.setapplicationpath.browser";

	public static final String PDF_READER_ACTION_KEY = "menu.acroread.path";

	public static final String PDF_READER_PATH_KEY = "acroread.path";

	public static final String USE_PDF_READER_PATH_KEY = "acroread.path.use";

	public static final String APPLICATION_ICON_PATH_KEY = "app.icon.path";

	/**
	 * Icon images with a colour depth below this many bits are skipped when loading the custom
	 * application icon.
	 */
	private static final int APPLICATION_ICON_MIN_DEPTH = 24;

	public static final String SET_PDF_READER_TITLE = "label.dialog.setapplicationpath.acroread";

	public static final String ENABLE_LAYOUT_CHANGE = "window.enable.layout.change";

	/**
	 * Read once at construction; when false, `createToolBarManager` adds neither layout toggle and
	 * does not register them with the `ActionRegistry`.
	 */
	private final boolean enableLayoutChange = TaxmeConfig.getBoolean(ENABLE_LAYOUT_CHANGE);

	public static final String USE_LAYOUT_HORIZONTAL = "use.layout.horizontal";

	/**
	 * Prefix for the per-mode bound keys; `saveWindowBounds` appends the mode and ".x", ".y",
	 * ".width" or ".height".
	 */
	public static final String WINDOW_BOUNDS = "window.bounds.";

	/**
	 * Prefix for the per-mode short-help visibility flag written by `saveConfiguration` and
	 * removed by `resizeToDefault`.
	 */
	public static final String SHORTHELP_SHOW = "shorthelp.show.";

	/**
	 * Decides both the initial composite manager in the constructor and which layout toggle starts
	 * checked in the toolbar.
	 */
	private final boolean useHorizontalLayout = TaxmeConfig.getBoolean(USE_LAYOUT_HORIZONTAL);

	/**
	 * Current mode, used to build the config keys for bounds and short help; it is refreshed from
	 * the controller in `init` and in `rebuild`.
	 */
	private Mode mode;

	/**
	 * True only when both expert and wizard modes are enabled in config; it gates the View menu
	 * and the mode buttons on the toolbar.
	 */
	private boolean modeSelectionEnabled;

	/**
	 * Non-null only while the welcome page is shown; `rebuild` disposes it and resets it before
	 * creating declaration content.
	 */
	private @Nullable Browser welcome;

	// File actions
	private final Action fileNewAction = ActionRegistry.getInstance().getAction("new");

	private final Action fileOpenAction = ActionRegistry.getInstance().getAction("open");

	private final Action fileImportAction = ActionRegistry.getInstance().getAction("import");

	private final Action fileCloseAction = ActionRegistry.getInstance().getAction("close");

	private final Action fileSaveAction = ActionRegistry.getInstance().getAction("save");

	private final Action fileSaveAsAction = ActionRegistry.getInstance().getAction("save.as");

	private final Action filePrintAction = ActionRegistry.getInstance().getAction("print");

	private final Action fileChangePasswordAction =
		ActionRegistry.getInstance().getAction("change.pwd");

	private final Action fileDossierAction = ActionRegistry.getInstance().getAction("change.dossier");

	// Edit actions
	private final Action editUndoAction = ActionRegistry.getInstance().getAction("edit.undo");

	private final Action editRedoAction = ActionRegistry.getInstance().getAction("edit.redo");

	// View actions
	private final ViewSelectModeAction viewExpertModeAction =
		(ViewSelectModeAction) ActionRegistry.getInstance().getAction("view.expert");

	private final ViewSelectModeAction viewWizardModeAction =
		(ViewSelectModeAction) ActionRegistry.getInstance().getAction("view.wizard");

	// Utilities actions
	private final Action utilWindowResizeAction = ActionRegistry.getInstance().getAction("windows.resize");

	private final Action utilUpdateAction = ActionRegistry.getInstance().getAction("util.update");

	private final Action utilValorAction = ActionRegistry.getInstance().getAction("util.valor");

	private final Action utilSetAcroreadPathAction =
		ActionRegistry.getInstance().getAction("util.acroread.path");

	private final Action utilSetBrowserPathAction =
		ActionRegistry.getInstance().getAction("util.browser.path");

	private final UtilSetFontSizeAction largeFontsAction =
		(UtilSetFontSizeAction) ActionRegistry.getInstance().getAction("large.fonts");

	private final UtilSetFontSizeAction smallFontsAction =
		(UtilSetFontSizeAction) ActionRegistry.getInstance().getAction("small.fonts");

	private final Action utilProxySettingsAction =
		ActionRegistry.getInstance().getAction("proxy.settings");

	private final HelpShorthelpAction helpShorthelpAction =
		(HelpShorthelpAction) ActionRegistry.getInstance().getAction("help.shorthelp");

	private final Action helpMainhelpAction =
		ActionRegistry.getInstance().getAction("help.mainhelp");

	private final HelpAboutAction helpAboutAction =
		(HelpAboutAction) ActionRegistry.getInstance().getAction("help.about");

	private final Action reloadModelAction =
		ActionRegistry.getInstance().getAction("reload.model");

	private final Action saveGuiEditAction =
		ActionRegistry.getInstance().getAction("save.gui.edit");

	private final Action uploadAction =
		ActionRegistry.getInstance().getAction("upload");

	/**
	 * Both layout toggles are created here rather than taken from the registry, and each carries
	 * the composite manager it switches to.
	 */
	private final ChangeLayoutAction classicLayoutAction =
		new ChangeLayoutAction("menu.layout.classic", "icon.menu.layout.classic",
			new ClassicCompositeManager(), LayoutMode.VERTICAL);

	private final ChangeLayoutAction horizontalLayoutAction =
		new ChangeLayoutAction("menu.layout.horizontal", "icon.menu.layout.horizontal",
			new HorizontalCompositeManager(), LayoutMode.HORIZONTAL);

	// menu items
	private final MenuManager menuFile = new MenuManager(Messages.configurableTranslate("menu.file"), "menu.file");

	private final MenuManager menuEdit = new MenuManager(Messages.configurableTranslate("menu.edit"), "menu.edit");

	private final MenuManager menuView = new MenuManager(Messages.configurableTranslate("menu.view"), "menu.view");

	private final MenuManager menuViewMode =
		new MenuManager(Messages.configurableTranslate("menu.view.mode"), "menu.view.mode");

	private final MenuManager menuUtil = new MenuManager(Messages.configurableTranslate("menu.util"), "menu.util");

	private final MenuManager menuLanguage = new MenuManager(Messages.configurableTranslate("menu.util.language")
		, "menu.util.language");

	private final MenuManager menuFontSize = new MenuManager(Messages.configurableTranslate("menu.util.fontsize")
		, "menu.util.fontsize");

	private final MenuManager menuHelp = new MenuManager(Messages.configurableTranslate("menu.help"), "menu.help");

	private final MenuManager menuDocuments =
		new MenuManager(Messages.configurableTranslate("label.menu.documents"),
			"label.menu.documents");

	private final MenuManager menuLaws =
		new MenuManager(Messages.configurableTranslate("label.menu.law"), "label.menu.law");

	/**
	 * Custom menus by id, in the order the registry lists them; empty menus are stored here too
	 * but are not added to the menu bar.
	 */
	private final LinkedHashMap<String, MenuManager> menuCustom = new LinkedHashMap<>();

	/**
	 * The history entries currently in the File menu, kept so `refreshFileHistory` can remove
	 * exactly these before adding the new ones.
	 */
	private final List<ActionContributionItem> fileHistoryItems = new LinkedList<>();

	/**
	 * Held as fields so `refreshFileHistory` can remove the exit separator and item and add them
	 * back after the history entries, keeping Exit last.
	 */
	private final Separator fileExitSeparator = new Separator();

	private final ActionContributionItem fileExitItem = new ActionContributionItem(new FileExitAction());

	/**
	 * Filled by `createMenuManager` with one action per configured language, so `setMenuState` can
	 * refresh their checked state.
	 */
	private final List<UtilSelectLanguageAction> languageActions = new ArrayList<>();

	/**
	 * Zero-arg constructor used by `newInstance` when no ServiceLoader provider exists; it starts
	 * as `Taxme`'s own constructor and is replaced by `setImplementation`.
	 */
	private static Constructor<? extends Taxme> defaultImplConstr;

	static {
		try {

			// Registers this class as the fallback implementation; an IllegalArgumentException
			// here becomes an AssertionError, so class loading fails.
			setImplementation(Taxme.class);

		} catch (IllegalArgumentException e) {
			throw new AssertionError("Failed to register default application window implementation.", e);
		}
	}

	private TaxmeCompositeManager compositeManager;

	/**
	 * Passes no parent, so the shell is top level; the starting composite manager is horizontal or
	 * classic according to `useHorizontalLayout`.
	 */
	protected Taxme() {
		// no parent shell
		super(null);
		this.compositeManager = useHorizontalLayout ? new HorizontalCompositeManager() :
			new ClassicCompositeManager();
	}

	/**
	 * Returns an initialised window: the first ServiceLoader provider if any, else an instance
	 * from `defaultImplConstr`. Errors thrown inside the constructor propagate unchanged, other
	 * constructor exceptions and access or instantiation failures are wrapped in
	 * IllegalStateException, and `init` is called only on success.
	 */
	public static synchronized Taxme newInstance() {
		Taxme taxmeWindow = null;
		Throwable error = null;
		try {
			ServiceLoader<Taxme> load = ServiceLoader.load(Taxme.class);
			Iterator<Taxme> iter = load.iterator();

			if (iter.hasNext()) {
				taxmeWindow = iter.next();
			} else {
				// Reflective call, so an exception from the constructor arrives wrapped in
				// InvocationTargetException and is unwrapped below.
				taxmeWindow = defaultImplConstr.newInstance();
			}

		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			// if an error occured in the constructor, rethrow the error
			if (cause instanceof Error) {
				throw (Error) cause;
			}
			error = cause;

		} catch (IllegalAccessException | InstantiationException e) {
			error = e;
		}

		if (error != null) {
			throw new IllegalStateException("Instantiation of the application window failed.", error);
		}

		assert taxmeWindow != null; // if an exception was thrown it shouldn't get here

		taxmeWindow.init();
		return taxmeWindow;
	}

	/**
	 * Validates and stores the fallback implementation: null gives NullPointerException, while an
	 * abstract class or one without a declared zero-arg constructor gives IllegalArgumentException
	 * and leaves the previous constructor in place.
	 */
	public static synchronized void setImplementation(Class<? extends Taxme> impl) {
		if (impl == null) {
			throw new NullPointerException("Default implementation cannot be null");
		}

		if (Modifier.isAbstract(impl.getModifiers())) {
			throw new IllegalArgumentException("Implementation require a concrete class");
		}

		try {
			// getDeclaredConstructor also finds non-public constructors, such as the protected one
			// here.
			defaultImplConstr = impl.getDeclaredConstructor();
		} catch (NoSuchMethodException e) {
			throw new IllegalArgumentException("Implementation must have a zero-arg constructor", e);
		}
	}

	/**
	 * Reads the mode and `modeSelectionEnabled` first, because JFace's addMenuBar and addCoolBar
	 * call `createMenuManager` and `createCoolBarManager` right away when no shell exists yet, and
	 * both methods read these fields.
	 */
	protected void init() {
		mode = TaxmeController.getInstance().getMode();
		modeSelectionEnabled = TaxmeConfig.isExpertModeEnabled() && TaxmeConfig.isWizardModeEnabled();
		addMenuBar();
		addCoolBar(SWT.NONE);
		addStatusLine();

		// Set application icon(s)
		if (!OsSupport.isMacOs()) {
			Image[] imgs = null;
			ImageRegistry imgRegistry = GuiUtil.getImageRegistry();
			String appIconPath = TaxmeConfig.getString(APPLICATION_ICON_PATH_KEY);

			// A missing or empty path leaves `imgs` null, which leads to the registry's default
			// "icon.window.app" image below.
			if (appIconPath != null && !appIconPath.isEmpty()) {
				ImageLoader loader = new ImageLoader();
				Display display = Display.getCurrent();
				try {
					ImageData[] imgsData = loader.load(appIconPath);
					List<Image> imgsList = new ArrayList<>();
					// Counts only accepted images, so the keys stay contiguous; for a file holding
					// images of depth 8, 32 and 32, the first is skipped and the other two are
					// stored as "icon.window.app.0" and "icon.window.app.1".
					int imgIndex = 0;

					// Collect only images with adequate depth
					for (ImageData imgData : imgsData) {
						if (imgData.depth < APPLICATION_ICON_MIN_DEPTH) {
							LOG.debug("Ignoring icon with insufficient depth {}x{}x{}", imgData.width, imgData
								.height, imgData.depth);
							continue;
						}

						LOG.debug("Loaded icon {}x{}x{}", imgData.width, imgData.height, imgData.depth);

						Image img = new Image(display, imgData);
						// a restart builds the window again on the same display and registry
						imgRegistry.remove("icon.window.app." + imgIndex);
						imgRegistry.put("icon.window.app." + imgIndex++, img);
						imgsList.add(img);
					}

					if (!imgsList.isEmpty()) {
						// Only set when at least one image passed the depth filter; otherwise
						// `imgs` stays null and the default icon is used.
						imgs = imgsList.toArray(new Image[imgsList.size()]);
					} else {
						LOG.warn("No image loaded from location {}", appIconPath);
					}

				} catch (SWTException e) {
					LOG.error("Failed to load application icon at location {}", appIconPath, e);
				}
			} else {
				LOG.debug("No custom application icon path defined");
			}

			if (imgs != null) {
				assert imgs.length > 0;

				LOG.info("Using provided application icons ({})", imgs.length);
				// Sets the default images for every JFace Window created afterwards, not only for
				// this one.
				Window.setDefaultImages(imgs);
			} else {
				LOG.info("Using default application icon source");
				Window.setDefaultImage(GuiUtil.getImageRegistry().get("icon.window.app"));
			}
		}
	}

	/**
	 * Called by JFace when the shell is first sized, and again by `rebuild` and `resizeToDefault`;
	 * with no stored bounds for the current mode the shell is maximized.
	 */
	@Override
	protected void initializeBounds() {
		Rectangle bounds = getWindowBounds();
		if (bounds == null) {
			getShell().setMaximized(true);
		} else {
			getShell().setBounds(bounds);
		}
	}

	public TaxmeCompositeManager getCompositeManager() {
		return compositeManager;
	}

	/**
	 * Null is rejected before anything changes, so the old manager stays intact; otherwise the old
	 * manager's composites are disposed before the swap, and the caller must create the new
	 * content itself.
	 */
	public void setCompositeManager(TaxmeCompositeManager compositeManager) {
		if (compositeManager == null) {
			throw new NullPointerException("Composite manager cannot be null.");
		}
		this.compositeManager.disposeComposites();
		this.compositeManager = compositeManager;
	}

	@Override
	public int open() {
		// Forces every menu contribution to refresh its state before the shell becomes visible.
		getMenuBarManager().updateAll(true);
		getShell().forceFocus();
		return super.open();
	}

	/**
	 * Updates Taxme's menu according to the current state.
	 */
	public void setMenuState() {
		viewExpertModeAction.updateChecked();
		viewWizardModeAction.updateChecked();
		smallFontsAction.updateChecked();
		largeFontsAction.updateChecked();
		for (UtilSelectLanguageAction action : languageActions) {
			action.updateChecked();
		}

		boolean hasContent = TaxmeController.getInstance().isDeclarationOpen();

		// File menu
		fileCloseAction.setEnabled(hasContent);
		filePrintAction.setEnabled(hasContent);
		fileSaveAction.setEnabled(hasContent);
		fileSaveAsAction.setEnabled(hasContent);
		fileChangePasswordAction.setEnabled(hasContent);

		setModeActionsState();

		// Edit menu: with a declaration open, the undo/redo listener's state stays
		editRedoAction.setEnabled(hasContent && editRedoAction.isEnabled());
		editUndoAction.setEnabled(hasContent && editUndoAction.isEnabled());

		// Layout change icon
		helpShorthelpAction.setEnabled(
			hasContent);
		// The layout toggles need an open declaration and the short-help panel checked, since the
		// layouts rearrange the panels that panel controls.
		classicLayoutAction.setEnabled(hasContent && helpShorthelpAction.isChecked());
		horizontalLayoutAction.setEnabled(hasContent && helpShorthelpAction.isChecked());

		// files menu
		if (fileDossierAction != null) {
			fileDossierAction.setEnabled(hasContent);
		}

		// Upload tool
		if (uploadAction != null) {
			uploadAction.setEnabled(hasContent);
		}
	}

	/**
	 * Update all actions states that may be affected by the current mode.
	 */
	public void setModeActionsState() {
		boolean hasContent = TaxmeController.getInstance().isDeclarationOpen();
		boolean inWizardLink = TaxmeController.getInstance().isInWizardLink();
		boolean expertEnabled = TaxmeController.getInstance().isExpertModeEnabled();
		viewExpertModeAction.setEnabled(hasContent && !inWizardLink && expertEnabled);
		viewWizardModeAction.setEnabled(hasContent && !inWizardLink);
	}

	/**
	 * Called by JFace at creation and by `rebuild` on the shell; it returns the parent itself as
	 * the content control.
	 */
	@Override
	protected Control createContents(Composite parent) {
		if (TaxmeController.getInstance().isDeclarationOpen()) {
			compositeManager.setupContent(parent);
			// The extra panel (short help) is shown or hidden to match the short-help toggle.
			compositeManager.setExtraPanelVisible(helpShorthelpAction.isChecked());
		} else {
			createWelcomeContent(parent);
		}

		return parent;
	}

	/**
	 * Disposes any declaration composites before creating the welcome browser; if the browser
	 * cannot be created, `welcome` is not assigned and an OS-specific warning is shown later on
	 * the UI thread.
	 */
	private void createWelcomeContent(Composite parent) {
		try {
			compositeManager.disposeComposites();
			welcome = BrowserUtil.createBrowser(parent);
			welcome.setUrl(TaxmeConfig.getWelcomeFilePath());
		} catch (BrowserNotSupportedException e) {
			LOG.error("Could not create browser: ", e);
			// show the warning asynchronously on the UI thread
			Display.getCurrent().asyncExec(new Runnable() {
				@Override
				public void run() {
					String msg;
					if (OsSupport.isLinuxOs()) {
						msg = Messages.configurableTranslate("error.browser.linux");
					} else if (OsSupport.isMacOs()) {
						msg = Messages.configurableTranslate("error.browser.mac");
					} else {
						msg = Messages.configurableTranslate("error.browser.general");
					}
					DialogUtil.showWarningDialog(msg);
				}
			});
		}
	}

	/**
	 * Invoked once by JFace from `addMenuBar`; `setMenuState` runs first so actions already carry
	 * the right enabled and checked state when they are added.
	 */
	@Override
	protected MenuManager createMenuManager() {
		setMenuState();
		MenuManager menuBar = new MenuManager();
		// file
		createFileMenu(menuBar);
		// edit
		menuBar.add(menuEdit);
		menuEdit.add(editUndoAction);
		menuEdit.add(editRedoAction);

		// Only show view menu if more than one modes are available
		if (modeSelectionEnabled) {
			//view
			menuBar.add(menuView);
			menuView.add(menuViewMode);
			menuViewMode.add(viewWizardModeAction);
			menuViewMode.add(viewExpertModeAction);
		}

		menuUtil.add(new GroupMarker("utils.main"));

		// Defaults to showing the resize item; the config flag decides only when the key exists.
		boolean standardResize = true;
		if (TaxmeConfig.getString("windows.show.resize.standard") != null) {
			standardResize =
				TaxmeConfig.getBoolean("windows.show.resize.standard");
		}
		if (standardResize) {
			menuUtil.add(utilWindowResizeAction);
		}

		// The presence of an update server alone enables the update item, and it also forces the
		// proxy settings item to appear.
		boolean updateEnabled = TaxmeConfig.getString("update.server") != null;
		boolean proxyEnabled = updateEnabled || TaxmeConfig.getBoolean("proxy.enabled");

		if (updateEnabled) {
			menuUtil.add(utilUpdateAction);
			if (TaxmeConfig.getBoolean("window.show.update.valor.menu")) {
				menuUtil.add(utilValorAction);
			}
		}

		menuUtil.add(new GroupMarker("utils.config"));
		if (!menuUtil.isEmpty()) {
			menuUtil.add(new Separator());
		}

		menuUtil.add(utilSetAcroreadPathAction);

		// on linux, offer the font size menu when the toolbar font size item is not shown
		if ((OsSupport.isLinuxOs() && !TaxmeConfig.getBoolean("window.show.fontsize.menu"))) {
			menuUtil.add(new Separator());
			menuFontSize.add(smallFontsAction);
			menuFontSize.add(largeFontsAction);
			menuUtil.add(menuFontSize);
			menuUtil.add(new Separator());
		}

		if (TaxmeConfig.getBoolean("window.show.setbrowserpath.menu")) {
			menuUtil.add(utilSetBrowserPathAction);
		}

		// Add languages as submenu only if they were configured
		int langCnt = TaxmeConfig.getInt("language.count");
		if (langCnt > 1) {
			menuUtil.add(menuLanguage);

			for (int i = 0; i < langCnt; i++) {
				Locale lang = new Locale(TaxmeConfig.getString("language." + i));
				String key = "menu.util.language." + lang.getLanguage().toLowerCase();
				UtilSelectLanguageAction selAction = new UtilSelectLanguageAction(key, lang);
				languageActions.add(selAction);
				menuLanguage.add(selAction);
			}
		}

		if (proxyEnabled) {
			menuUtil.add(utilProxySettingsAction);
		}

		// Get services actions
		final ActionRegistry actionRegistry = ActionRegistry.getInstance();

		// Treuhand action
		if (actionRegistry.getAction("treuhand") != null) {
			menuUtil.add(new Separator());
			menuUtil.add(actionRegistry.getAction("treuhand"));
		}

		// Will not show menu when no entries.
		if (menuUtil.getItems() != null && menuUtil.getItems().length > 0) {
			menuBar.add(menuUtil);
		}

		// Laws actions
		for (Action action : actionRegistry.getLawActions()) {
			// Law and document actions must be DocumentAction instances; any other type throws
			// ClassCastException here.
			DocumentAction documentAction = (DocumentAction) action;
			menuLaws.add(documentAction);
		}

		// Will not show menu when no entries.
		if (menuLaws.getItems() != null && menuLaws.getItems().length > 0) {
			menuBar.add(menuLaws);
		}

		// Document actions
		for (Action action : actionRegistry.getDocumentActions()) {
			DocumentAction documentAction = (DocumentAction) action;
			menuDocuments.add(documentAction);
		}

		// Will not show menu when no entries.
		if (menuDocuments.getItems() != null && menuDocuments.getItems().length > 0) {
			menuBar.add(menuDocuments);
		}

		// Create all custom menu entries
		for (String customMenuId : actionRegistry.getCustomMenus()) {
			MenuManager menu = new MenuManager(Messages.configurableTranslate(customMenuId), customMenuId);
			// Add all actions to that menu
			for (Action action : actionRegistry.getCustomMenuActions(customMenuId)) {
				menu.add(action);
			}
			menuCustom.put(customMenuId, menu);
			// Will not show menu when no entries
			if (menu.getItems() != null && menu.getItems().length > 0) {
				menuBar.add(menu);
			}
		}

		// Help menu
		createHelpMenu(menuBar);

		// Here the tools for configuring mainhelp and shorthelp could be enabled
		String sToolsEnabled = TaxmeConfig.getString("ToolsEnabled");
		// Only the exact string "true" enables the help-editing tools menu; a missing key or any
		// other value leaves it out.
		if ("true".equals(sToolsEnabled)) {
			MenuManager menuTools = new MenuManager(Messages.configurableTranslate("menu.tools"), "menu.tools");
			menuBar.add(menuTools);

			ToolHelpMappingAction helpMappingAction = new ToolHelpMappingAction(this);
			ToolEditOnMainHelpAction editOnMainHelpAction = new ToolEditOnMainHelpAction(this);
			ToolEditOnShortHelpAction editOnShortHelpAction = new ToolEditOnShortHelpAction(this);
			ToolHtmlEditorSetAction htmlEditorSetAction = new ToolHtmlEditorSetAction(this);

			menuTools.add(helpMappingAction);
			menuTools.add(editOnMainHelpAction);
			menuTools.add(editOnShortHelpAction);
			menuTools.add(htmlEditorSetAction);
		}
		return menuBar;
	}

	/**
	 * Builds the fixed part of the File menu, with optional import, print and dossier items; exit
	 * is added last, and `refreshFileHistory` later inserts history entries right before it.
	 */
	private void createFileMenu(MenuManager menuBar) {
		menuBar.add(menuFile);
		menuFile.add(fileNewAction);
		menuFile.add(fileOpenAction);
		if (TaxmeConfig.getBoolean("window.show.import.menu")) {
			menuFile.add(fileImportAction);
		}
		menuFile.add(fileCloseAction);
		menuFile.add(new Separator());

		menuFile.add(fileSaveAction);
		menuFile.add(fileSaveAsAction);
		menuFile.add(new Separator());

		if (TaxmeConfig.getBoolean("window.show.print")) {
			menuFile.add(filePrintAction);
		}

		menuFile.add(new Separator());
		menuFile.add(fileChangePasswordAction);
		menuFile.add(new Separator());

		if (TaxmeConfig.getBoolean("window.show.dossier.menu")) {
			menuFile.add(fileDossierAction);
			menuFile.add(new Separator());
		}

		menuFile.add(fileExitSeparator);
		menuFile.add(fileExitItem);
	}

	/**
	 * The short-help toggle starts checked each time the menu is built; main help is added only
	 * when the registry provides it.
	 */
	protected void createHelpMenu(MenuManager menuBar) {
		menuBar.add(menuHelp);
		helpShorthelpAction.setChecked(true);
		menuHelp.add(helpShorthelpAction);
		if (helpMainhelpAction != null) {
			menuHelp.add(new Separator());
			menuHelp.add(helpMainhelpAction);
		}
		menuHelp.add(new Separator());
		menuHelp.add(helpAboutAction);
	}

	/**
	 * Fills the history entries at once, then rebuilds them on each notification from the history.
	 */
	public void setFileHistory(FileHistory history) {
		refreshFileHistory(history);
		history.addObserver(new Observer() {

			@Override
			public void update(Observable o, Object arg) {
				if (o instanceof FileHistory) {
					refreshFileHistory((FileHistory) o);
				}
			}
		});
	}

	/**
	 * Saves the current configuration and rebuilds the window content for the current mode.
	 */
	public void rebuild() {


		saveConfiguration();
		mode = TaxmeController.getInstance().getMode();

		// Drops the welcome browser so declaration content can take its place.
		if (welcome != null) {
			welcome.dispose();
			welcome = null;
		}
		Composite parent = getShell();
		createContents(parent);
		// New children added to an existing shell are not sized until a layout pass runs.
		parent.layout();
		initializeBounds();
		setMenuState();

		

	}

	/**
	 * Removes the old history items and the exit pair, then adds one open action per history file
	 * in the history's iteration order, and puts the separator and Exit back at the end.
	 */
	void refreshFileHistory(FileHistory history) {
		for (ActionContributionItem item : fileHistoryItems) {
			menuFile.remove(item);
		}
		menuFile.remove(fileExitSeparator);
		menuFile.remove(fileExitItem);

		fileHistoryItems.clear();

		// add all file contribution items
		Iterator<File> it = history.entries();
		while (it.hasNext()) {
			File file = it.next();

			FileHistoryOpenAction action = new FileHistoryOpenAction(file);
			ActionContributionItem item = new ActionContributionItem(action);
			menuFile.add(item);
			fileHistoryItems.add(item);
		}

		menuFile.add(fileExitSeparator);
		menuFile.add(fileExitItem);		
	}

	@Override
	protected StatusLineManager createStatusLineManager() {
		return new StatusLineManager();
	}

	/**
	 * The cool bar holds a single wrapping, flat toolbar built by `createToolBarManager`.
	 */
	@Override
	protected CoolBarManager createCoolBarManager(int style) {
		CoolBarManager coolBarManager = new CoolBarManager(style);
		coolBarManager.add(createToolBarManager(SWT.WRAP | SWT.FLAT));
		return coolBarManager;
	}

	/**
	 * Mirrors most File, Edit and View actions, but uses its own config keys (for example
	 * "window.show.import" instead of "window.show.import.menu"), so the toolbar and menus can
	 * differ.
	 */
	@Override
	protected ToolBarManager createToolBarManager(int style) {
		ToolBarManager tbm = new ToolBarManager(style);
		final ActionRegistry actionRegistry = ActionRegistry.getInstance();
		tbm.add(fileNewAction);
		tbm.add(fileOpenAction);
		if (TaxmeConfig.getBoolean("window.show.import")) {
			tbm.add(fileImportAction);
		}
		tbm.add(fileSaveAction);
		tbm.add(fileCloseAction);
		tbm.add(new Separator());

		if (TaxmeConfig.getBoolean("window.show.print")) {
			tbm.add(filePrintAction);
		}
		tbm.add(new Separator());
		tbm.add(editUndoAction);
		tbm.add(editRedoAction);

		if (modeSelectionEnabled) {
			tbm.add(new Separator());
			tbm.add(viewWizardModeAction);
			tbm.add(viewExpertModeAction);
		}

		tbm.add(new Separator());
		if (TaxmeConfig.getBoolean("window.show.dossier")) {
			tbm.add(fileDossierAction);
			tbm.add(new Separator());
		}
		tbm.add(helpShorthelpAction);

		if (enableLayoutChange) {
			tbm.add(new GroupMarker("start"));
			tbm.add(horizontalLayoutAction);
			tbm.add(classicLayoutAction);
			tbm.add(new GroupMarker("end"));

			// Registering both toggles with the registry exposes them to code outside the window,
			// and the configured layout starts checked.
			actionRegistry.addChangeLayoutAction(classicLayoutAction);
			actionRegistry.addChangeLayoutAction(horizontalLayoutAction);
			if (useHorizontalLayout) {
				horizontalLayoutAction.setChecked(true);
			} else {
				classicLayoutAction.setChecked(true);
			}
		}

		// tool boxes
		if (reloadModelAction != null) {
			tbm.add(reloadModelAction);
		}
		if (saveGuiEditAction != null) {
			tbm.add(saveGuiEditAction);
		}

		if (TaxmeConfig.getBoolean("window.show.fontsize.menu")) {
			tbm.add(new Separator());
			tbm.add(new FontSizeContributionItem());
		}

		// www
		if (actionRegistry.getAction("link.www") != null) {
			tbm.add(actionRegistry.getAction("link.www"));
		}

		if (actionRegistry.getAction("upload") != null) {
			tbm.add(new Separator());
			tbm.add(actionRegistry.getAction("upload"));
		}
		return tbm;
	}

	/**
	 * Returning false stops JFace's Window from running handleShellCloseEvent when the shell's
	 * close button is used.
	 */
	@Override
	protected boolean canHandleShellCloseEvent() {
		return false;
	}

	/**
	 * Will save the current layout.
	 */
	public void saveConfiguration() {
		// The shell may be missing or disposed during shutdown, in which case the bounds are left
		// as they were.
		if (getShell() != null && !getShell().isDisposed()) {
			if (getShell().getMaximized()) {
				saveWindowBounds(null);
			} else {
				saveWindowBounds(getShell().getBounds());
			}
		}

		// this is where the split panels (sashes) store their positions
		compositeManager.saveConfiguration();

		// Stored as "true" or "false" under the short-help key for the current mode.
		TaxmeConfig.setValue(SHORTHELP_SHOW + mode, Boolean.toString(helpShorthelpAction.isChecked()));
	}

	////////////////////////////////////////////////////////////////////////////
	///// Implementation of IToolCommunicationGui
	////////////////////////////////////////////////////////////////////////////
	@Override
	public @Nullable Map<?, ?> toolGetAllNlsErrorMessages() {
		return null;
	}

	@Override
	public @Nullable List<?> toolGetAvailableLanguages() {
		return null;
	}

	/**
	 * Returns the URL shown by the help part, or null when the current composite manager has none.
	 */
	@Override
	public @Nullable String toolGetCurrentFullHTMLFileName() {
		HelpPart hp = getCompositeManager().getHelpPart();
		if (hp != null) {
			return hp.getHtmlUrl();
		}
		return null;
	}

	@Override
	public String toolGetCurrentLanguage() {
		return TaxmeController.getInstance().getLanguage();
	}

	@Override
	public @Nullable String toolGetCurrentMainHelpDirectory() {
		return TaxmeConfig.getMainhelpDir();
	}

	/**
	 * Returns the translated help of the first wizard section whose help id has a translation. If
	 * sections exist but none has one, the result is "" with no page fallback; without sections
	 * the page's main help is tried.
	 */
	@Override
	public String toolGetCurrentMainHelpFileName() {
		if (!TaxmeConfig.isWizardModeEnabled()) {
			return "";
		}

		WizardDisplayInfoDTO wizardDisplayInfoDTO = TaxmeController.getInstance().getWizardDisplayInfoDTO();
		List<?> children = wizardDisplayInfoDTO.getFormItemDTO().getChildren();
		Iterator<?> it = children.iterator();

		// Check all sections for their helps
		boolean hasSection = false;
		while (it.hasNext()) {
			Object obj = it.next();

			if (obj instanceof WizardDisplayInfoDTO.SectionItemDTO) {
				hasSection = true; // A section was found (otherwise use help from page)
				WizardDisplayInfoDTO.HelpItemDTO helpItemDTO = ((WizardDisplayInfoDTO.SectionItemDTO) obj).getHelp();
				if (helpItemDTO != null) {
					String value = Messages.configurableTranslate(helpItemDTO.getId());
					// Otherwise the text is marked {value} if no value was set
					if (!value.substring(1, value.length() - 1).equals(helpItemDTO.getId())) {
						return Messages.configurableTranslate(helpItemDTO.getId());
					}
				}
			}
		}

		// no help was yet found
		if (hasSection) { // should only show help from page if no section exists
			return "";
		}

		// fall back to the main help of the page
		String mainHelpName = toolGetCurrentMainHelpName();
		if (!mainHelpName.isEmpty()) {
			String value = Messages.configurableTranslate(mainHelpName);
			if (!value.substring(1, value.length() - 1).equals(mainHelpName)) {
				return value;
			}
		}

		return "";
	}

	@Override
	public String toolGetCurrentMainHelpName() {
		if (!TaxmeConfig.isWizardModeEnabled()) {
			return "";
		}

		WizardDisplayInfoDTO wizardDisplayInfoDTO = TaxmeController.getInstance().getWizardDisplayInfoDTO();
		// The page key passes through EngineUtil.removeTableIndices before the "manual." prefix is
		// added.
		return "manual." + EngineUtil.removeTableIndices(wizardDisplayInfoDTO.getThisKey());
	}

	@Override
	public @Nullable List<?> toolGetCurrentScreenErrorIds() {
		return null;
	}

	/**
	 * Returns the wizard form item name or the expert DTO name according to the controller's mode,
	 * and "" for any other mode.
	 */
	@Override
	public String toolGetCurrentScreenName() {
		Mode configuredMode = TaxmeController.getInstance().getMode();
		String key = "";
		if (configuredMode == Mode.WIZARD) {
			LOG.debug("Selected Navigation DTO = {}",
				TaxmeController.getInstance().getWizardDisplayInfoDTO().getNavigationDTO().getThisKey());
			key = TaxmeController.getInstance().getWizardDisplayInfoDTO().getFormItemDTO().getName();
		} else if (configuredMode == Mode.EXPERT) {
			key = TaxmeController.getInstance().getExpertDisplayInfoDTO().getName();
		}
		return key;
	}

	@Override
	public String toolGetCurrentShortHelpDirectory() {
		return TaxmeConfig.getShorthelpDir();
	}

	/**
	 * Looks up the current screen's key, found as in `toolGetCurrentScreenName`, in the
	 * controller's short-help mapping; an unmapped key yields "".
	 */
	@Override
	public String toolGetCurrentShortHelpFileName() {
		TaxmeController ctrl = TaxmeController.getInstance();
		Mode configuredMode = ctrl.getMode();
		String key = "";
		if (configuredMode == Mode.WIZARD) {
			WizardDisplayInfoDTO wizardDisplayInfoDTO = ctrl.getWizardDisplayInfoDTO();
			key = wizardDisplayInfoDTO.getFormItemDTO().getName();
		} else if (configuredMode == Mode.EXPERT) {
			ExpertDisplayInfoDTO expertDisplayInfoDTO = ctrl.getExpertDisplayInfoDTO();
			key = expertDisplayInfoDTO.getName();
		}
		String helpPath = ctrl.getShortHelpMapping().get(key);
		return (helpPath != null) ? helpPath : "";
	}

	@Override
	public String toolGetCurrentShortHelpFileNameOnField(String sKey) {
		// Same mapping lookup, but for a field key given by the caller.
		String helpPath = TaxmeController.getInstance().getShortHelpMapping().get(sKey);
		return (helpPath != null) ? helpPath : "";
	}

	@Override
	public String toolGetFullHtmlEditorName() {
		return TaxmeConfig.getString("ToolHtmlEditorName");
	}

	@Override
	public @Nullable List<?> toolGetGuiModelAsVector(String sFileName) {
		return null;
	}

	@Override
	public @Nullable HashMap<?, ?> toolGetGuiModelConfigEntries() {
		return null;
	}

	@Override
	public @Nullable HelpRoot toolGetMainHelpIndexModel() {
		return null;
	}

	@Override
	public @Nullable HelpRoot toolGetMainHelpModel() {
		return null;
	}

	@Override
	public @Nullable List<?> toolGetNavigationFromFile() {
		return null;
	}

	@Override
	public @Nullable HashMap<?, ?> toolGetNavigationNls() {
		return null;
	}

	@Override
	public boolean toolIsErrorsWarningsEnabled() {
		return false;
	}

	@Override
	public boolean toolIsGuiModelsEnabled() {
		//Nothing to be edited - no models
		return false;
	}

	@Override
	public boolean toolIsHelpIndexEnabled() {
		return false;
	}

	@Override
	public boolean toolIsHelpMappingEnabled() {
		// Only the exact value "true" enables editing; a missing key gives false.
		String sShortHelpEnabled = TaxmeConfig.getString("ToolEditHelpMappingEnabled");
		return "true".equals(sShortHelpEnabled);
	}

	@Override
	public boolean toolIsHelpTreestructureEnabled() {
		return false;
	}

	@Override
	public boolean toolIsHtmlEditOnMainHelpEnabled() {
		return true;
	}

	@Override
	public boolean toolIsHtmlEditOnMainPanelHelpEnabled() {
		String sMainPanelHelpEnabled = TaxmeConfig.getString("ToolEditMainPanelHelpEnabled");
		return "true".equals(sMainPanelHelpEnabled);
	}

	@Override
	public boolean toolIsHtmlEditOnShortHelpEnabled() {
		String sShortHelpEnabled = TaxmeConfig.getString("ToolEditShortHelpEnabled");
		return "true".equals(sShortHelpEnabled);
	}

	@Override
	public boolean toolIsMainNavigationEnabled() {
		return false;
	}

	/**
	 * After the help part is refreshed, focus returns to the main shell so the window stays active
	 * after an external edit.
	 */
	@Override
	public void toolRefreshCurrentHTML() {
		HelpPart hp = getCompositeManager().getHelpPart();
		if (hp != null) {
			hp.refresh();
		}
		getShell().forceFocus();
	}

	@Override
	public void toolRefreshErrorsWarnings() {

	}

	@Override
	public void toolRefreshGuiModels() {

	}

	@Override
	public void toolRefreshHelpMappings() {
		TaxmeController.getInstance().update();
	}

	@Override
	public void toolRefreshNavigation() {
		// not implemented
	}

	@Override
	public void toolRefreshTreeStructures() {
		// not implemented
	}

	@Override
	public void toolSaveAllNlsErrorMessages(Map allNlsErrorMessages) {
		// not implemented
	}

	@Override
	public void toolSaveGuiModelFromVector(List vGuiModel, String sFileName) {
		// not implemented
	}

	@Override
	public void toolSaveHelpMapping(String mainHelp, String shortHelp) {
		// not implemented
	}

	@Override
	public void toolSaveHtmlEditorName(String sFile) {
		// store() is called right after setValue, so the editor name is persisted immediately,
		// unlike the window settings.
		TaxmeConfig.setValue("ToolHtmlEditorName", sFile);
		TaxmeConfig.store();
	}

	@Override
	public void toolSaveMainHelpIndexTree(HelpItem root) {
		// not implemented
	}

	@Override
	public void toolSaveMainHelpTrees(HelpItem root) {
		// not implemented
	}

	@Override
	public void toolSaveNavigationNls(HashMap navigationNls) {
		// not implemented
	}

	@Override
	public Shell getCallBackShell() {
		return getShell();
	}

	public @Nullable Browser getWelcome() {
		return welcome;
	}

	public MenuManager getMenuHelp() {
		return menuHelp;
	}

	public HelpShorthelpAction getHelpShorthelpAction() {
		return helpShorthelpAction;
	}

	public HelpAboutAction getHelpAboutAction() {
		return helpAboutAction;
	}



	/**
	 * Null means maximized and is stored as a 0x0 rectangle at 0,0; `getWindowBounds` treats a
	 * width of 0 as having no stored bounds.
	 */
	private void saveWindowBounds(@Nullable Rectangle windowBounds) {
		if (windowBounds == null) {
			windowBounds = new Rectangle(0, 0, 0, 0);
		}
		TaxmeConfig.setValue(WINDOW_BOUNDS + mode + ".x", windowBounds.x);
		TaxmeConfig.setValue(WINDOW_BOUNDS + mode + ".y", windowBounds.y);
		TaxmeConfig.setValue(WINDOW_BOUNDS + mode + ".width", windowBounds.width);
		TaxmeConfig.setValue(WINDOW_BOUNDS + mode + ".height", windowBounds.height);
	}

	/**
	 * Returns null when the stored width is 0, so `initializeBounds` maximizes; on macOS a y below
	 * 22 is raised to 22, so a stored y of 5 becomes 22.
	 */
	private @Nullable Rectangle getWindowBounds() {
		if (TaxmeConfig.getInt(WINDOW_BOUNDS + mode + ".width") == 0) {
			return null;
		}
		Rectangle rect = new Rectangle(TaxmeConfig.getInt(WINDOW_BOUNDS + mode + ".x"),
			TaxmeConfig.getInt(WINDOW_BOUNDS + mode + ".y"),
			TaxmeConfig.getInt(WINDOW_BOUNDS + mode + ".width"),
			TaxmeConfig.getInt(WINDOW_BOUNDS + mode + ".height"));

		if (OsSupport.isMacOs()) {
			rect.y = (rect.y < 22) ? 22 : rect.y;
		}
		return rect;
	}

	/**
	 * Removes the current mode's stored bounds and short-help flag, reapplies the bounds from
	 * config, and has the composite manager reset its layout.
	 */
	public void resizeToDefault() {
		TaxmeConfig.remove(WINDOW_BOUNDS + mode + ".x");
		TaxmeConfig.remove(WINDOW_BOUNDS + mode + ".y");
		TaxmeConfig.remove(WINDOW_BOUNDS + mode + ".width");
		TaxmeConfig.remove(WINDOW_BOUNDS + mode + ".height");

		TaxmeConfig.remove(SHORTHELP_SHOW + mode);

		initializeBounds();
		compositeManager.resizeToDefault();
		// With a declaration open, the short-help panel is shown again and the menu state
		// refreshed, since the layout toggles depend on it.
		if (TaxmeController.getInstance().isDeclarationOpen()) {
			helpShorthelpAction.setChecked(true);
			compositeManager.setExtraPanelVisible(true);
			setMenuState();
		}

	}

	/**
	 * Sets undo and redo enablement directly; `setMenuState` later keeps these values only while a
	 * declaration is open.
	 */
	@Override
	public void undoRedoStateChanged(boolean isUndoable, boolean isRedoable) {
		editUndoAction.setEnabled(isUndoable);
		editRedoAction.setEnabled(isRedoable);

	}
}
