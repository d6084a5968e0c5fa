/*
 * Menu check-box action that switches the main window to the layout held by its composite manager.
 * On a checked click for a manager other than the active one, run saves the configuration, swaps
 * the manager, rebuilds and refreshes the app, and stores the horizontal-layout flag. Afterwards
 * it resets the checked state of every registered layout action.
 */
package ch.fendenix.tax.common.presentation.cd.action.menu;

import ch.fendenix.tax.common.presentation.cd.LayoutMode;
import ch.fendenix.tax.common.presentation.cd.Taxme;
import ch.fendenix.tax.common.presentation.cd.TaxmeConfig;
import ch.fendenix.tax.common.presentation.cd.TaxmeController;
import ch.fendenix.tax.common.presentation.cd.action.ActionBase;
import ch.fendenix.tax.common.presentation.cd.action.ActionRegistry;
import ch.fendenix.tax.common.presentation.cd.widgets.TaxmeCompositeManager;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.eclipse.jface.action.Action;

public class ChangeLayoutAction extends ActionBase {
    private final TaxmeCompositeManager compositeManager;
    private @NonNull LayoutMode mode;

    public ChangeLayoutAction(
        @NonNull final String name,
        @Nullable final String iconName,
        @NonNull final TaxmeCompositeManager compositeManager,
        @NonNull final LayoutMode mode) {
        // Created as a check box, so each click flips isChecked before run is called.
        super(name, null, iconName, Action.AS_CHECK_BOX);
        if (compositeManager == null) {
            throw new NullPointerException("Composite manager cannot be null.");
        }
        this.compositeManager = compositeManager;
        this.mode = mode;
    }

    @Override
    public void run() {
        final TaxmeController ctrl = TaxmeController.getInstance();
        // Acts only when the item becomes checked and the manager differs from the active one.
        if (isChecked() && ctrl.getApp().getCompositeManager() != compositeManager) {
            final Taxme taxme = ctrl.getApp();

            // The configuration is saved while the old manager is still active, before it is
            // replaced and the UI rebuilt.
            taxme.saveConfiguration();
            taxme.setCompositeManager(compositeManager);
            taxme.rebuild();
            ctrl.refresh(true);
            TaxmeConfig.setValue("use.layout.horizontal", mode.isHorizontalLayout());
        }
        // only the layout in use stays checked (also after a click on the active one)
        for (ChangeLayoutAction action : ActionRegistry.getInstance().getChangeLayoutActions()) {
            // Compares manager classes, not instances, so two actions whose managers share a class
            // are both checked.
            action.setChecked(ctrl.getApp().getCompositeManager().getClass() == action.compositeManager.getClass());
        }
    }
}
