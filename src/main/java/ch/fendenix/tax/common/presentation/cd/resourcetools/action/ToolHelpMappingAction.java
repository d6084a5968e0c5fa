package ch.fendenix.tax.common.presentation.cd.resourcetools.action;

import ch.fendenix.tax.common.presentation.cd.action.ActionBase;
import ch.fendenix.tax.common.presentation.cd.resourcetools.IToolCommunicationGui;
import ch.fendenix.tax.common.presentation.cd.resourcetools.manager.ToolCommunication;

/**
 * Tools menu: edits the help mapping of the current screen.
 */
public class ToolHelpMappingAction extends ActionBase {

	private final IToolCommunicationGui callback;

	/**
	 * @param callback the window the tool works on
	 */
	public ToolHelpMappingAction(IToolCommunicationGui callback) {
		super("menu.tools.helpmapping");
		this.callback = callback;
	}

	@Override
	public void run() {
		// Nothing is kept between runs. Each run passes the same window to the shared
		// ToolCommunication instance, which edits the mapping.
		ToolCommunication.getInstance().manageHelpMapping(callback);
	}
}
