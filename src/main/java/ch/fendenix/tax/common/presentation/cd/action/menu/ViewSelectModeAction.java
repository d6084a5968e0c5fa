/*
 * Menu action that sets the controller's display mode to its own mode, then syncs its checked
 * state and the model's view mode.
 */
package ch.fendenix.tax.common.presentation.cd.action.menu;

import ch.fendenix.tax.common.presentation.cd.TaxmeController;
import ch.fendenix.tax.common.presentation.cd.action.ActionBase;
import ch.fendenix.tax.common.presentation.common.Mode;

public class ViewSelectModeAction extends ActionBase {
    private final Mode mode;

    public ViewSelectModeAction(final String nameKey, final String iconName, final Mode mode) {
        super(nameKey, null, iconName);
        this.mode = mode;
    }

    @Override
    public void run() {
        TaxmeController.getInstance().setMode(this.mode);
        updateChecked();
    }

    /**
     * Checked exactly when the controller's current mode equals this action's mode, so it can be
     * called to resync after a change elsewhere.
     */
    public void updateChecked() {
        setChecked(TaxmeController.getInstance().getMode() == mode);
        TaxmeController.updateViewmodusInModel();
    }
}
