package ch.fendenix.tax.common.presentation.cd.help.action;

import ch.fendenix.tax.common.presentation.cd.action.ActionBase;
import ch.fendenix.tax.common.presentation.cd.help.gui.HelpApplication;

/**
 * Help window: shows the first tab (Wegleitung).
 */
public class HelpWegleitungAction extends ActionBase {

	private final HelpApplication app;

	/**
	 * @param app the help window
	 */
	public HelpWegleitungAction(HelpApplication app) {
		super("menu.navigate.wegleitung", null, "icon.help.menu.wegleitung");
		this.app = app;
	}

	@Override
	public void run() {
		// Index 0 is the first tab. It must change if the tabs of the help window are reordered.
		app.getTabFolder().setSelection(0);
	}
}
