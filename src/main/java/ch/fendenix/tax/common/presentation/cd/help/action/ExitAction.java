package ch.fendenix.tax.common.presentation.cd.help.action;

import ch.fendenix.tax.common.presentation.cd.action.ActionBase;
import ch.fendenix.tax.common.presentation.cd.help.gui.HelpApplication;

/**
 * Help window: closes the window.
 */
public class ExitAction extends ActionBase {

	private final HelpApplication app;

	/**
	 * @param app the help window
	 */
	public ExitAction(HelpApplication app) {
		super("menu.help.close", null, "icon.help.menu.quit");
		this.app = app;
	}

	@Override
	public void run() {
		// Delegates to the help window; closing is handled there, not by this action.
		app.close();
	}
}
