package ch.fendenix.tax.common.presentation.cd.action.menu;

import ch.fendenix.tax.common.presentation.cd.Taxme;
import ch.fendenix.tax.common.presentation.cd.TaxmeController;
import ch.fendenix.tax.common.presentation.cd.action.ActionBase;

import org.eclipse.jface.action.IAction;

/**
 * Help > Short help (check box): shows or hides the panel with the short help and the messages.
 */
public class HelpShorthelpAction extends ActionBase {

	/**
	 * Creates the action.
	 */
	public HelpShorthelpAction() {
		super("menu.help.shorthelp", null, "icon.menu.help.shorthelp", IAction.AS_CHECK_BOX);
	}

	@Override
	public void run() {
		Taxme app = TaxmeController.getInstance().getApp();
		// For a check box action, isChecked already holds the new state when run is called.
		app.getCompositeManager().setExtraPanelVisible(isChecked());
		// the layout switches depend on the panel being shown
		app.setMenuState();
	}
}
