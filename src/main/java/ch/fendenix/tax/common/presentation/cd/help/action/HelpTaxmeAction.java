package ch.fendenix.tax.common.presentation.cd.help.action;

import ch.fendenix.tax.common.presentation.cd.action.ActionBase;
import ch.fendenix.tax.common.presentation.cd.help.gui.HelpApplication;

/**
 * Help window: shows the second tab (program help).
 */
public class HelpTaxmeAction extends ActionBase {

	private final HelpApplication app;

	/**
	 * @param app the help window
	 */
	public HelpTaxmeAction(HelpApplication app) {
		super("menu.navigate.taxme", null, "icon.help.menu.bedienung");
		this.app = app;
	}

	@Override
	public void run() {
		// Index 1 is the second tab. It must change if the tabs of the help window are reordered.
		app.getTabFolder().setSelection(1);
	}
}
