package ch.fendenix.tax.common.presentation.cd.resourcetools.action;

import ch.fendenix.tax.common.presentation.cd.action.ActionBase;
import ch.fendenix.tax.common.presentation.cd.resourcetools.IToolCommunicationGui;
import ch.fendenix.tax.common.presentation.cd.resourcetools.manager.ToolCommunication;

/**
 * Tools menu: edits the tree of the shown main help.
 */
public class ToolHelpTreeStructureAction extends ActionBase {

	private final IToolCommunicationGui callback;

	/**
	 * @param callback the window the tool works on
	 */
	public ToolHelpTreeStructureAction(IToolCommunicationGui callback) {
		super("menu.tools.helptreestructure");
		this.callback = callback;
	}

	@Override
	public void run() {
		// The action is stateless. Each run hands the window given at construction to the shared
		// ToolCommunication instance, which does the editing.
		ToolCommunication.getInstance().manageHelpTreestructure(callback);
	}
}
