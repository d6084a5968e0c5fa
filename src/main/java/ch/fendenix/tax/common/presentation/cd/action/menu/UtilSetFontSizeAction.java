package ch.fendenix.tax.common.presentation.cd.action.menu;

import ch.fendenix.tax.common.presentation.cd.TaxmeController;
import ch.fendenix.tax.common.presentation.cd.action.ActionBase;
import ch.fendenix.tax.common.presentation.cd.util.GuiUtil;

import org.eclipse.jface.action.IAction;

/**
 * Extras > Font size > Small / Large: asks for confirmation and restarts with the chosen fonts.
 * The entry of the fonts in use is checked.
 */
public class UtilSetFontSizeAction extends ActionBase {

	private final boolean large;

	/**
	 * @param nlsKey text key
	 * @param large true for the large fonts
	 */
	public UtilSetFontSizeAction(final String nlsKey, final boolean large) {
		// Check box style, so that updateChecked can mark the entry whose fonts are in use.
		super(nlsKey, null, null, IAction.AS_CHECK_BOX);
		this.large = large;
	}

	@Override
	public void run() {
		TaxmeController ctrl = TaxmeController.getInstance();
		ctrl.setUseLargeFonts(large);
		// on cancel (or a click on the entry in use) the checks show the fonts in use again
		if (ctrl.getApp() != null) {
			ctrl.getApp().setMenuState();
		}
	}

	/**
	 * Checks the entry if its fonts are in use.
	 */
	public void updateChecked() {
		// Compares with the fonts in use, not with the last click, so a change that was not
		// applied leaves the old entry checked.
		setChecked(GuiUtil.isUseLargeFonts() == large);
	}
}
