package ch.fendenix.tax.common.presentation.cd.help.action;

import ch.fendenix.tax.common.presentation.cd.action.ActionBase;
import ch.fendenix.tax.common.presentation.cd.help.gui.HelpApplication;

/**
 * Help window: goes back in the browser history.
 */
public class BackAction extends ActionBase {

	private final HelpApplication app;

	/**
	 * @param app the help window
	 */
	public BackAction(HelpApplication app) {
		super("menu.navigate.back", null, "icon.help.back");
		this.app = app;
	}

	@Override
	public void run() {
		// Delegates to the help window, which holds the browser; nothing else is done here.
		app.back();
	}
}
