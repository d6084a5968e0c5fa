/*
 * Lets the user choose whether a custom external application is used and where it lives, storing
 * both in the configuration under keys given at construction. run reads the current flag and path,
 * opens the path dialog with them and writes the choice back only when the dialog is confirmed.
 */
package ch.fendenix.tax.common.presentation.cd.action.menu;

import ch.fendenix.tax.common.presentation.cd.Messages;
import ch.fendenix.tax.common.presentation.cd.TaxmeConfig;
import ch.fendenix.tax.common.presentation.cd.TaxmeController;
import ch.fendenix.tax.common.presentation.cd.action.ActionBase;
import ch.fendenix.tax.common.presentation.cd.dialog.SetApplicationPathDialog;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;

public class UtilSetApplicationPathAction extends ActionBase {
    private final String applicationTitleKey;
    private final String useConfigKey;
    private final String applicationPathKey;

    public UtilSetApplicationPathAction(
        @NonNull final String actionMsgKey,
        @NonNull final String applicationTitleKey,
        @NonNull final String useConfigKey,
        @NonNull final String applicationPathKey) {
        super(actionMsgKey);

        // All three keys are checked because they are later used as configuration keys and as a
        // translation key.
        if ((applicationTitleKey == null) || (useConfigKey == null) || (applicationPathKey == null)) {
            throw new NullPointerException("Invalid null argument");
        }
        this.applicationTitleKey = applicationTitleKey;
        this.useConfigKey = useConfigKey;
        this.applicationPathKey = applicationPathKey;
    }

    @SuppressWarnings("null")
    @Override
    public void run() {
        final Shell crtShell = TaxmeController.getInstance().getShell();
        boolean useCustomApplication = TaxmeConfig.getBoolean(useConfigKey);
        String applicationPath = TaxmeConfig.getString(applicationPathKey);

        // A missing or empty stored path turns the flag off for the dialog, whatever the stored
        // flag says.
        if ((applicationPath == null) || applicationPath.isEmpty()) {
            useCustomApplication = false;
        }

        final SetApplicationPathDialog dlg =
            new SetApplicationPathDialog(crtShell, Messages.configurableTranslate(applicationTitleKey),
                useCustomApplication, applicationPath);
        if (dlg.open() == Window.OK) {
            final String path = dlg.getPath();
            // Example: OK with an empty path and the box ticked stores false and leaves the stored
            // path as it was; a non-empty path with the box ticked stores true and the new path.
            useCustomApplication = !path.isEmpty() && dlg.isUseCustomApplication();
            TaxmeConfig.setValue(useConfigKey, useCustomApplication);
            if (useCustomApplication) {
                TaxmeConfig.setValue(applicationPathKey, dlg.getPath());
            }
        }
    }
}
