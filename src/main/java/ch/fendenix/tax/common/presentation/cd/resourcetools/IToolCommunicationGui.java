/*
 * Declares the callbacks a resource-tool GUI must provide. For each resource area (navigation,
 * help mappings, help trees, GUI models, error messages and the HTML editor) it offers getters for
 * current data, save methods that take edited data back, and refresh methods. It also has boolean
 * feature flags and a shell for callbacks. Collections use raw List, HashMap and Map types, so the
 * compiler does not check their element types.
 */
package ch.fendenix.tax.common.presentation.cd.resourcetools;

import ch.fendenix.tax.common.presentation.cd.help.model.HelpItem;
import ch.fendenix.tax.common.presentation.cd.help.model.HelpRoot;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.eclipse.swt.widgets.Shell;

public interface IToolCommunicationGui {

	// Navigation
	String toolGetCurrentScreenName();
	void toolRefreshNavigation();
	List toolGetNavigationFromFile();
	void toolSaveNavigationNls(HashMap hmNewNLS);
	HashMap toolGetNavigationNls();

	// Help Mappings
	String toolGetCurrentMainHelpFileName();
	/**
	 * Marked nullable, so callers must check for null before iterating the error ids.
	 */
	@Nullable List toolGetCurrentScreenErrorIds();
	void toolRefreshHelpMappings();
	void toolSaveHelpMapping(String helpId, String newValue);

	// Help Tree structure
	String toolGetCurrentMainHelpName();
	String toolGetCurrentShortHelpFileName();
	String toolGetCurrentShortHelpFileNameOnField(String helpId);
	HelpRoot toolGetMainHelpModel();
	HelpRoot toolGetMainHelpIndexModel();
	void toolRefreshTreeStructures();
	void toolSaveMainHelpTrees(HelpItem rootItem);
	void toolSaveMainHelpIndexTree(HelpItem rootItem);

	// GuiModels
	List toolGetGuiModelAsVector(String sGuiKey);
	HashMap toolGetGuiModelConfigEntries();
	/**
	 * Takes a list plus a key, mirroring the key parameter of toolGetGuiModelAsVector, so a model
	 * can be written back under the key it was read with.
	 */
	void toolSaveGuiModelFromVector(List lst, String sGuiKey);
	void toolRefreshGuiModels();

	// Errors and Warnings
	void toolRefreshErrorsWarnings();
	/**
	 * Marked nullable, while the save counterpart takes a Map of the same raw type.
	 */
	@Nullable Map toolGetAllNlsErrorMessages();
	void toolSaveAllNlsErrorMessages(Map hmNewNLS);

	// Help Html editor
	@Nullable String toolGetCurrentFullHTMLFileName();
	void toolSaveHtmlEditorName(String toolName);
	String toolGetFullHtmlEditorName();
	void toolRefreshCurrentHTML();

	// Migration NLS
	@Nullable List toolGetAvailableLanguages();
	String toolGetCurrentLanguage();

	// ToolManager
	Shell getCallBackShell();

	// for enabling features in the GUI
	public boolean toolIsMainNavigationEnabled();
  public boolean toolIsErrorsWarningsEnabled();
  public boolean toolIsGuiModelsEnabled();
	public boolean toolIsHelpIndexEnabled();
	public boolean toolIsHelpMappingEnabled();
  public boolean toolIsHelpTreestructureEnabled();
	public boolean toolIsHtmlEditOnMainHelpEnabled();
	public boolean toolIsHtmlEditOnMainPanelHelpEnabled();
	public boolean toolIsHtmlEditOnShortHelpEnabled();
	public String toolGetCurrentShortHelpDirectory();
	public String toolGetCurrentMainHelpDirectory();
}
