package ch.fendenix.tax.common.presentation.cd.resourcetools.action;

import ch.fendenix.tax.common.presentation.cd.action.ActionBase;
import ch.fendenix.tax.common.presentation.cd.resourcetools.IToolCommunicationGui;
import ch.fendenix.tax.common.presentation.cd.resourcetools.manager.ToolCommunication;

/**
 * Tools menu: opens the shown short help page in the html editor.
 */
public class ToolEditOnShortHelpAction extends ActionBase {

	private final IToolCommunicationGui callback;

	/**
	 * @param callback the window the tool works on
	 */
	public ToolEditOnShortHelpAction(IToolCommunicationGui callback) {
		super("menu.tools.edit.shorthelp");
		this.callback = callback;
	}

	@Override
	public void run() {
		// The action keeps no state of its own. Each run hands the same window to the shared
		// ToolCommunication instance, which does the work.
		ToolCommunication.getInstance().manageHtmlEditOnShortHelp(callback);
	}
}
