package ch.fendenix.tax.common.presentation.cd.resourcetools.action;

import ch.fendenix.tax.common.presentation.cd.action.ActionBase;
import ch.fendenix.tax.common.presentation.cd.resourcetools.IToolCommunicationGui;
import ch.fendenix.tax.common.presentation.cd.resourcetools.manager.ToolCommunication;

/**
 * Tools menu: opens the shown main help page in the html editor.
 */
public class ToolEditOnMainHelpAction extends ActionBase {

	private final IToolCommunicationGui callback;

	/**
	 * @param callback the window the tool works on
	 */
	public ToolEditOnMainHelpAction(IToolCommunicationGui callback) {
		super("menu.tools.edit.mainhelp");
		this.callback = callback;
	}

	@Override
	public void run() {
		// The callback tells the tool which window's main help page to open.
		ToolCommunication.getInstance().manageHtmlEditOnMainHelp(callback);
	}
}
