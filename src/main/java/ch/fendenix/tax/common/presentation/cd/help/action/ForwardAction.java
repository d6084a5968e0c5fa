package ch.fendenix.tax.common.presentation.cd.help.action;

import ch.fendenix.tax.common.presentation.cd.action.ActionBase;
import ch.fendenix.tax.common.presentation.cd.help.gui.HelpApplication;

/**
 * Help window: goes forward in the browser history.
 */
public class ForwardAction extends ActionBase {

	private final HelpApplication app;

	/**
	 * @param app the help window
	 */
	public ForwardAction(HelpApplication app) {
		super("menu.navigate.forward", null, "icon.help.next");
		this.app = app;
	}

	@Override
	public void run() {
		// Delegates to the help window, which holds the browser; nothing else is done here.
		app.forward();
	}
}
