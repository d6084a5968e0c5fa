package ch.fendenix.tax.common.presentation.cd.action;

import ch.fendenix.tax.common.presentation.cd.TaxmeController;
import ch.fendenix.tax.common.presentation.cd.items.IButtonItem;
import ch.fendenix.tax.common.presentation.cd.util.ButtonCommand;

/**
 * Command of the form buttons "/recalc.cmd": recalculates the declaration and shows the new values.
 */
public class ButtonRecalculateAction implements ButtonCommand {

	@Override
	public void init(final IButtonItem buttonItem) {
		// nothing to prepare
	}

	@Override
	public void execute(final IButtonItem buttonItem) {
		TaxmeController ctrl = TaxmeController.getInstance();
		// The recalculation must come before the redraw, so the page shows the new values and not
		// the old ones.
		ctrl.getTmoCdSession().recalculate();
		ctrl.update();
	}
}
