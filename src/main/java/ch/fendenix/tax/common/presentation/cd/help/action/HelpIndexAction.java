package ch.fendenix.tax.common.presentation.cd.help.action;

import ch.fendenix.tax.common.presentation.cd.action.ActionBase;
import ch.fendenix.tax.common.presentation.cd.help.gui.HelpApplication;

/**
 * Help window: shows the third tab (index).
 */
public class HelpIndexAction extends ActionBase {

	private final HelpApplication app;

	/**
	 * @param app the help window
	 */
	public HelpIndexAction(HelpApplication app) {
		super("menu.navigate.index", null, "icon.help.menu.index");
		this.app = app;
	}

	@Override
	public void run() {
		// Index 2 is the third tab. It must change if the tabs of the help window are reordered.
		app.getTabFolder().setSelection(2);
	}
}
