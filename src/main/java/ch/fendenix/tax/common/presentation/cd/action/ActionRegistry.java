/*
 * Keeps the application's actions in one eagerly created singleton. Its constructor fills a
 * string-keyed map with the standard menu and button actions. Separate lists hold print,
 * layout-change, document and law actions that callers append to. Custom menus map an id to a list
 * of actions and keep the order in which the menus were created. The getters return the live
 * collections, so changes made through them, or later additions, are visible to every caller.
 */
package ch.fendenix.tax.common.presentation.cd.action;

import ch.fendenix.tax.common.presentation.cd.TaxmeConfig;
import ch.fendenix.tax.common.presentation.cd.TaxmeController;
import ch.fendenix.tax.common.presentation.cd.action.menu.ChangeLayoutAction;
import ch.fendenix.tax.common.presentation.cd.action.menu.EditRedoAction;
import ch.fendenix.tax.common.presentation.cd.action.menu.EditUndoAction;
import ch.fendenix.tax.common.presentation.cd.action.menu.FileChangePasswordAction;
import ch.fendenix.tax.common.presentation.cd.action.menu.FileCloseAction;
import ch.fendenix.tax.common.presentation.cd.action.menu.FileDossierAction;
import ch.fendenix.tax.common.presentation.cd.action.menu.FileImportAction;
import ch.fendenix.tax.common.presentation.cd.action.menu.FileNewAction;
import ch.fendenix.tax.common.presentation.cd.action.menu.FileOpenAction;
import ch.fendenix.tax.common.presentation.cd.action.menu.FilePrintAction;
import ch.fendenix.tax.common.presentation.cd.action.menu.FileSaveAction;
import ch.fendenix.tax.common.presentation.cd.action.menu.FileSaveAsAction;
import ch.fendenix.tax.common.presentation.cd.action.menu.HelpAboutAction;
import ch.fendenix.tax.common.presentation.cd.action.menu.HelpMainhelpAction;
import ch.fendenix.tax.common.presentation.cd.action.menu.HelpShorthelpAction;
import ch.fendenix.tax.common.presentation.cd.action.menu.SaveGuiEditAction;
import ch.fendenix.tax.common.presentation.cd.action.menu.UtilProxySettingsAction;
import ch.fendenix.tax.common.presentation.cd.action.menu.UtilReloadModelAction;
import ch.fendenix.tax.common.presentation.cd.action.menu.UtilSetApplicationPathAction;
import ch.fendenix.tax.common.presentation.cd.action.menu.UtilSetFontSizeAction;
import ch.fendenix.tax.common.presentation.cd.action.menu.UtilUpdateAction;
import ch.fendenix.tax.common.presentation.cd.action.menu.UtilWindowResizeAction;
import ch.fendenix.tax.common.presentation.cd.action.menu.ViewSelectModeAction;
import ch.fendenix.tax.common.presentation.common.Mode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.eclipse.jface.action.Action;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registry for all actions.
 * Implemented as a singleton.
 */
public final class ActionRegistry {
	/** Logger instance. */
	private static final Logger LOG = LoggerFactory.getLogger(ActionRegistry.class);

	/**
	 * These ids are the keys of the actions map, as passed to registerAction and getAction.
	 */
	public static final String FILE_NEW = "new";

	public static final String OPEN = "open";

	public static final String IMPORT = "import";

	public static final String SAVE_AS = "save.as";

	public static final String SAVE = "save";

	public static final String PRINT = "print";

	public static final String INIT = "init";

	public static final String TREUHAND = "treuhand";

	public static final String DOCUMENTS = "documents";

	public static final String LAWS = "laws";

	public static final String TABLE_ADD = "table.add";

	public static final String TABLE_EDIT = "table.edit";

	public static final String TABLE_DELETE = "table.delete";

	public static final String TABLE_VISUALIZE = "table.visualize";

	public static final String LINK_WWW = "link.www";

	public static final String ACTION_UPLOAD = "upload";

	public static final String CLOSE = "close";

	public static final String CHANGE_PWD = "change.pwd";

	public static final String FILE_DOSSIER = "change.dossier";

	public static final String EDIT_UNDO = "edit.undo";

	public static final String EDIT_REDO = "edit.redo";

	public static final String MODE_EXPERT = "view.expert";

	public static final String MODE_WIZARD = "view.wizard";

	public static final String UTIL_UPDATE = "util.update";

	public static final String UTIL_VALOR = "util.valor";

	public static final String WINDOWS_RESIZE = "windows.resize";

	public static final String UTIL_ACROREAD_PATH = "util.acroread.path";

	public static final String UTIL_BROWSER_PATH = "util.browser.path";

	public static final String LARGE_FONTS = "large.fonts";

	public static final String SMALL_FONTS = "small.fonts";

	public static final String PROXY_SETTINGS = "proxy.settings";

	public static final String HELP_SHORTHELP = "help.shorthelp";

	public static final String HELP_MAINHELP = "help.mainhelp";

	public static final String HELP_ABOUT = "help.about";

	public static final String RELOAD_MODEL = "reload.model";

	public static final String SAVE_GUI_EDIT = "save.gui.edit";

	public static final String TABLE_ROW_CLICK = "table.row.click";

	/** Only instance of the ActionRegistry. */
	private static final ActionRegistry instance = new ActionRegistry();

	/** All print(-like) actions. */
	private final List<PrintableActionBase> printActions;

	/** All layout change/switch actions. */
	private final List<ChangeLayoutAction> changeLayoutActions;

	/** Documents actions. */
	private final List<Action> documentActions;

	/** Law actions. */
	private final List<Action> lawActions;

	/**
	 * Values may be null when a feature is off, so getAction returns null both for unknown ids and
	 * for disabled actions.
	 */
	private final Map<String, Action> actions;

	/**
	 * A LinkedHashMap keeps the custom menus in the order they were first created, which is the
	 * order getCustomMenus returns them in.
	 */
	private final LinkedHashMap<String, ArrayList<Action>> customMenuActions;

	/**
	 * Hidden.
	 */
	@SuppressWarnings("null")
	private ActionRegistry() {
		printActions = new ArrayList<>();
		changeLayoutActions = new ArrayList<>();
		documentActions = new ArrayList<>();
		lawActions = new ArrayList<>();
		actions = new HashMap<>();
		customMenuActions = new LinkedHashMap<>();

		// PrintAllAction is added first, so it is always the first entry of getPrintActions;
		// addPrintAction appends after it.
		printActions.add(new PrintAllAction());

		// registerAction uses Map.put, so registering an id a second time replaces the earlier
		// action.
		registerAction(FILE_NEW, new FileNewAction());
		registerAction(OPEN, new FileOpenAction());
		registerAction(IMPORT, new FileImportAction());
		registerAction(SAVE_AS, new FileSaveAsAction());
		registerAction(SAVE, new FileSaveAction());
		registerAction(PRINT, new FilePrintAction());
		registerAction(TABLE_ADD, new ButtonAddAction());
		registerAction(TABLE_EDIT, new ButtonEditAction());
		registerAction(TABLE_DELETE, new ButtonDeleteAction());
		registerAction(TABLE_VISUALIZE, new ButtonVisualizeAction());
		registerAction(CLOSE, new FileCloseAction());
		registerAction(CHANGE_PWD, new FileChangePasswordAction());
		registerAction(FILE_DOSSIER, new FileDossierAction());
		registerAction(EDIT_UNDO, new EditUndoAction());
		registerAction(EDIT_REDO, new EditRedoAction());
		// Both mode entries use the same class and differ only in their text key, icon key and
		// Mode value.
		registerAction(MODE_EXPERT, new ViewSelectModeAction("menu.view.mode.expert", "icon.menu.view.mode.expert",
			Mode.EXPERT));
		registerAction(MODE_WIZARD, new ViewSelectModeAction("menu.view.mode.wizard", "icon.menu.view.mode.wizard",
			Mode.WIZARD));
		registerAction(WINDOWS_RESIZE, new UtilWindowResizeAction());
		// Both update entries are user requests and differ only in their text key; the launcher
		// builds its own startup-request instance instead.
		registerAction(UTIL_UPDATE, new UtilUpdateAction("menu.util.update", UtilUpdateAction.USER_REQUEST));
		registerAction(UTIL_VALOR, new UtilUpdateAction("menu.util.valor", UtilUpdateAction.USER_REQUEST));
		// The two application-path entries share one class and differ only in their four string
		// keys.
		registerAction(UTIL_ACROREAD_PATH, new UtilSetApplicationPathAction("menu.acroread.path",
			"label.dialog.setapplicationpath.acroread", "acroread.path.use", "acroread.path"));
		registerAction(UTIL_BROWSER_PATH, new UtilSetApplicationPathAction("menu.browser.path",
			"label.dialog.setapplicationpath.browser", "browser.path.use", "browser.path"));
		registerAction(LARGE_FONTS, new UtilSetFontSizeAction("menu.util.fontsize.large", true));
		registerAction(SMALL_FONTS, new UtilSetFontSizeAction("menu.util.fontsize.small", false));
		registerAction(PROXY_SETTINGS, new UtilProxySettingsAction());
		registerAction(HELP_SHORTHELP, new HelpShorthelpAction());
		// These conditions run once, when the static instance is created at class initialization,
		// so later changes to the settings do not alter the registered actions.
		registerAction(HELP_MAINHELP, TaxmeConfig.getMainhelpDir() != null ? new HelpMainhelpAction() : null);
		registerAction(HELP_ABOUT, new HelpAboutAction());
		// Boolean.getBoolean reads a JVM system property and is true only if it equals "true"
		// ignoring case, for example -Dmodel.reload.enabled=true.
		registerAction(RELOAD_MODEL, Boolean.getBoolean("model.reload.enabled") ? new UtilReloadModelAction() : null);
		registerAction(SAVE_GUI_EDIT, TaxmeController.isGuiEditEnabled() ? new SaveGuiEditAction() : null);
		registerAction(TABLE_ROW_CLICK, new TablerowClickAction());
	}

	/**
	 * @return action registry instance.
	 */
	public static ActionRegistry getInstance() {
		// The instance is built when the class is first initialized, so the TaxmeConfig and
		// TaxmeController values read by the constructor must be available by then.
		return instance;
	}

	/**
	 * Add a print action.
	 * @param action <code>PrintableActionBase</code>: printable action to add.
	 */
	public void addPrintAction(final PrintableActionBase action) {
		printActions.add(action);
	}

	/**
	 * @return <code>List<PrintableActionBase></code>: all print(-like) actions
	 */
	public List<PrintableActionBase> getPrintActions() {
		return printActions;
	}

	/**
	 * @return <code>List<ChangeLayoutAction></code>: layout change/switch actions
	 */
	public @NonNull List<ChangeLayoutAction> getChangeLayoutActions() {
		return changeLayoutActions;
	}

	/**
	 * registers a document action.
	 * @param action <code>Action</code>: documentaction to add.
	 */
	public void addDocumentAction(final Action action) {
		documentActions.add(action);
	}

	/**
	 * add a change layout action.
	 * @param action <code>ChangeLayoutAction</code>: change layout action to add.
	 */
	public void addChangeLayoutAction(final @NonNull ChangeLayoutAction action) {
		// The explicit check is kept because the @NonNull annotation is not enforced at runtime;
		// it fails before a null enters the list.
		if (action == null) {
			throw new NullPointerException("Action cannot be null.");
		}
		changeLayoutActions.add(action);
	}

	/**
	 * @return <code>List<Action></code>: documentactions.
	 */
	public List<Action> getDocumentActions() {
		return documentActions;
	}

	/**
	 * Registers a law action.
	 *
	 * @param action <code>Action</code>: law action to add.
	 */
	public void addLawActions(final Action action) {
		lawActions.add(action);
	}

	/**
	 * @return <code>List<Action></code>: law actions.
	 */
	public List<Action> getLawActions() {
		return lawActions;
	}

	/**
	 * Returns null both for ids never registered and for ids registered with a null action.
	 */
	public Action getAction(String id) {
		return actions.get(id);
	}

	/**
	 * @param id must be a non-null <code>String</code>: id of an action.
	 * @param action may be null <code>Action</code>: an Action.<br>
	 * If <code>action</code> is null, then (repeatedly) registered Actions are deregistered.
	 */
	public void registerAction(final @NonNull String id, final @Nullable Action action) {
		actions.put(id, action);
	}

	/**
	 * @param customMenuId must be a non-null <code>String</code>: id of a custom-menu.
	 */
	public void createCustomMenu(String customMenuId) {
		// put replaces any existing list, so actions already added to that menu are dropped with a
		// warning. The menu keeps its original position in the order.
		ArrayList<Action> oldActList = customMenuActions.put(customMenuId, new ArrayList<Action>());
		if (oldActList != null) {
			LOG.warn("customMenuActions doppelt angelegt: " + customMenuId);
		}
	}

	/**
	 * @param customMenuId must be a non-null <code>String</code>: id of a custom-menu.
	 * @param action must be a non-null <code>Action</code>: an Action.
	 */
	public void addCustomMenuAction(String customMenuId, Action action) {
		ArrayList<Action> actList = customMenuActions.get(customMenuId);
		// Adding to an unknown menu creates it on the spot, appending it to the menu order, and
		// logs a warning.
		if (actList == null) {
			LOG.warn("customMenuActions wird implizit angelegt: " + customMenuId);
			createCustomMenu(customMenuId);
			actList = customMenuActions.get(customMenuId);
		}
		assert actList != null;
		actList.add(action);
	}

	/**
	 * @return <code>Set<String></code>: all custom-menu-ids.
	 */
	public Set<String> getCustomMenus() {
		// The key set is a live view in creation order.
		return customMenuActions.keySet();
	}

	/**
	 * @param customMenuId must be a non-null <code>String</code>: id of custom-menu.
	 * @return <code>List<Action></code>: actions of the custom-menu.
	 * <br>
	 * null, if no such customMenuId.
	 */
	public @Nullable List<Action> getCustomMenuActions(String customMenuId) {
		// Unlike addCustomMenuAction, a missing menu is not created here; the caller gets null and
		// a warning is logged.
		List<Action> actList = customMenuActions.get(customMenuId);
		if (actList == null) {
			LOG.warn("customMenuActions existiert nicht fuer: " + customMenuId);
		}
		return actList;
	}
}
