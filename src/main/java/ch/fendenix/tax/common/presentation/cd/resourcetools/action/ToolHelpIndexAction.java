package ch.fendenix.tax.common.presentation.cd.resourcetools.action;

import ch.fendenix.tax.common.presentation.cd.action.ActionBase;
import ch.fendenix.tax.common.presentation.cd.resourcetools.IToolCommunicationGui;
import ch.fendenix.tax.common.presentation.cd.resourcetools.manager.ToolCommunication;

/**
 * Tools menu: edits the help index.
 */
public class ToolHelpIndexAction extends ActionBase {

	private final IToolCommunicationGui callback;

	/**
	 * @param callback the window the tool works on
	 */
	public ToolHelpIndexAction(IToolCommunicationGui callback) {
		super("menu.tools.helpindex");
		this.callback = callback;
	}

	@Override
	public void run() {
		// The action holds no state. Each run passes the window given at construction to the
		// shared ToolCommunication instance.
		ToolCommunication.getInstance().manageHelpIndex(callback);
	}
}
