package ch.fendenix.tax.common.presentation.cd.resourcetools.action;

import ch.fendenix.tax.common.presentation.cd.action.ActionBase;
import ch.fendenix.tax.common.presentation.cd.resourcetools.IToolCommunicationGui;
import ch.fendenix.tax.common.presentation.cd.resourcetools.manager.ToolCommunication;

/**
 * Tools menu: sets the html editor.
 */
public class ToolHtmlEditorSetAction extends ActionBase {

	private final IToolCommunicationGui callback;

	/**
	 * @param callback the window the tool works on
	 */
	public ToolHtmlEditorSetAction(IToolCommunicationGui callback) {
		super("menu.tools.htmleditor");
		this.callback = callback;
	}

	@Override
	public void run() {
		// Nothing is kept between runs. Each run passes the window given at construction to the
		// shared ToolCommunication instance.
		ToolCommunication.getInstance().manageHtmlEditorSet(callback);
	}
}
