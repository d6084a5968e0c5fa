package ch.fendenix.tax.common.presentation.cd.action.menu;

import ch.fendenix.tax.common.presentation.cd.TaxmeController;
import ch.fendenix.tax.common.presentation.cd.action.ActionBase;

/**
 * Extras > Window resize: puts the window and its panels back to the default size.
 */
public class UtilWindowResizeAction extends ActionBase {

	/**
	 * Creates the action.
	 */
	public UtilWindowResizeAction() {
		// The text key of the menu entry.
		super("menu.util.windows.resize");
	}

	@Override
	public void run() {
		// Resets at once. Unlike the font size action, this does not check that the application
		// exists.
		TaxmeController.getInstance().getApp().resizeToDefault();
	}
}
