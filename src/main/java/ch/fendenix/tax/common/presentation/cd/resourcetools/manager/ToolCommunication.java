package ch.fendenix.tax.common.presentation.cd.resourcetools.manager;

import ch.fendenix.tax.common.presentation.cd.resourcetools.IToolCommunicationGui;
import ch.fendenix.tax.common.presentation.cd.resourcetools.html.HTMLEditorPathGui;
import ch.fendenix.tax.common.presentation.cd.resourcetools.index.IndexGui;
import ch.fendenix.tax.common.presentation.cd.resourcetools.mapping.HelpMappingGui;
import ch.fendenix.tax.common.presentation.cd.resourcetools.mapping.ShortHelpMappingOnControlsGui;
import ch.fendenix.tax.common.presentation.cd.resourcetools.treestructure.TreeStructureGui;

import java.io.File;
import java.io.IOException;

import org.eclipse.jface.dialogs.MessageDialog;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class acts as interface to main SWT application. It handles the
 * communication from the tools to the mainSWT application.
 */
public final class ToolCommunication {

	/**
	 * Created lazily on first call to getInstance. There is no synchronization, so the check and
	 * assignment assume calls come only from the SWT UI thread.
	 */
	private static ToolCommunication current = null;

	/**
	 * Gets the Singleton instance of ToolCommunication
	 * 
	 * @return the instance of ToolCommunication
	 */
	public static ToolCommunication getInstance() {
		if (current == null) {
			current = new ToolCommunication();
		}
		return current;
	}

	// Singleton
	private ToolCommunication() {
	}

	/**
	 * This method handles help index tool
	 */
	public void manageHelpIndex(IToolCommunicationGui callback) {

		// Each tool runs only when a callback is given and reports the tool as enabled. Otherwise
		// the call does nothing.
		if (callback == null || !callback.toolIsHelpIndexEnabled()) {
			return;
		}

		IndexGui index = new IndexGui(null, callback);
		// Blocking makes open() return only after the user dismisses the dialog, so the tree
		// refresh below sees the edits made in it.
		index.setBlockOnOpen(true);
		index.create();
		index.open();
		index.close();

		callback.toolRefreshTreeStructures();
	}

	public void manageHelpMapping(IToolCommunicationGui callback) {

		if (callback == null || !callback.toolIsHelpMappingEnabled()) {
			return;
		}
		HelpMappingGui helpMappingGui = new HelpMappingGui(callback);
		helpMappingGui.setBlockOnOpen(true);
		helpMappingGui.create();
		helpMappingGui.open();
		helpMappingGui.close();

	}

	public void manageShortHelpMappingOnControls(IToolCommunicationGui callback, String screenName) {

		// This is gated by the same help-mapping flag as manageHelpMapping, not by a flag of its
		// own.
		if (callback == null || !callback.toolIsHelpMappingEnabled()) {
			return;
		}
		ShortHelpMappingOnControlsGui shortHelpMappingOnControlsGui =
			new ShortHelpMappingOnControlsGui(callback, screenName);
		shortHelpMappingOnControlsGui.setBlockOnOpen(true);
		shortHelpMappingOnControlsGui.create();
		shortHelpMappingOnControlsGui.open();
		shortHelpMappingOnControlsGui.close();

	}

	/**
	 * This method handles help tree structure tool
	 */
	public void manageHelpTreestructure(IToolCommunicationGui callback) {

		if (callback == null || !callback.toolIsHelpTreestructureEnabled()) {
			return;
		}

		TreeStructureGui helpTreeStructure =
			new TreeStructureGui(null, callback);
		helpTreeStructure.setBlockOnOpen(true);
		helpTreeStructure.create();
		helpTreeStructure.open();
		helpTreeStructure.close();
		// This refresh runs after the blocking dialog has returned, for the same reason as in
		// manageHelpIndex.
		callback.toolRefreshTreeStructures();
	}

	/**
	 * This method handles edit mainHelp on current screen.
	 */
	public void manageHtmlEditOnMainHelp(IToolCommunicationGui callback) {

		if (callback == null || !callback.toolIsHtmlEditOnMainHelpEnabled()) {
			return;
		}

		// A missing editor or file name stops here with a message. An empty file name passes this
		// check and is handled separately below.
		if ((callback.toolGetFullHtmlEditorName() == null)
			|| (callback.toolGetCurrentMainHelpFileName() == null)) {
			MessageDialog
				.openInformation(
					callback.getCallBackShell(),
					"Error",
					"Please make sure a valid HTML editor has been defined and the HTML-Document you wish to edit is visible");
			return;
		}

		// nothing to edit without a selected main help file
		if (callback.toolGetCurrentMainHelpFileName().equals("")) {
			return;
		}

		try {
			String file =
				callback.toolGetCurrentMainHelpDirectory()
					+ callback.toolGetCurrentLanguage() + "/"
					+ callback.toolGetCurrentMainHelpFileName();
			// The editor and the file are passed as separate arguments, so a path with spaces
			// stays one argument. The language segment sits between directory and file, e.g.
			// dir + "de" + "/" + "a.html".
			Process process = Runtime.getRuntime().exec(new String[] {
				callback.toolGetFullHtmlEditorName(), file.replace('/', File.separatorChar)});
			// Waits until the editor process exits so that the refresh below reloads the saved
			// file. This blocks the calling thread for as long as the editor is open.
			process.waitFor();
		} catch (IOException e) {

			LOG.error(
				"Error on mainHelp HTML edit: ",
				e);
		} catch (InterruptedException e) {

			LOG.error(
				"Error on mainHelp HTML edit: ",
				e);
		}

		// The refresh runs even when the launch failed, because both catches only log.
		callback.toolRefreshCurrentHTML();

	}

	/**
	 * This method handles edit html shortHelp on current screen.
	 */
	public void manageHtmlEditOnShortHelp(IToolCommunicationGui callback) {

		if (callback == null || !callback.toolIsHtmlEditOnShortHelpEnabled()) {
			return;
		}

		if ((callback.toolGetFullHtmlEditorName() == null)
			|| (callback.toolGetCurrentFullHTMLFileName() == null)) {
			MessageDialog
				.openInformation(
					callback.getCallBackShell(),
					"Error",
					"Please make sure a valid HTML editor has been defined and the HTML-Document you wish to edit is visible");
			return;
		}

		try {
			Process process = Runtime.getRuntime().exec(new String[] {
				callback.toolGetFullHtmlEditorName(),
				callback.toolGetCurrentFullHTMLFileName().replace('/', File.separatorChar)});
			process.waitFor();
		} catch (IOException e) {

			LOG.error(
				"Error on shortHelp HTML edit: ",
				e);
		} catch (InterruptedException e) {

			LOG.error(
				"Error on shortHelp HTML edit: ",
				e);
		}

		callback.toolRefreshCurrentHTML();

	}

	/**
	 * This method handles set html editor.
	 */
	public void manageHtmlEditorSet(IToolCommunicationGui callback) {
		// Unlike the other tools, this one has no null or enabled check. A null callback fails in
		// the dialog constructor.
		HTMLEditorPathGui htmlEditorPathGui = new HTMLEditorPathGui(callback);
		htmlEditorPathGui.setBlockOnOpen(true);
		htmlEditorPathGui.create();
		htmlEditorPathGui.open();
		htmlEditorPathGui.close();
	}

	private static final Logger LOG = LoggerFactory.getLogger(ToolCommunication.class);
}
