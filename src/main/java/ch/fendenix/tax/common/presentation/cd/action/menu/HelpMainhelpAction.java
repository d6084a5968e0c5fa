/*
 * Opens a non-modal help window and brings it to the front, reusing the open one when possible.
 * run creates the window through openHelpWindow only when none exists or its shell was disposed,
 * then refreshHelp shows the current item and focuses it. Two dispose listeners tie the help
 * window's lifetime to the main shell: closing the main shell closes the help window, and closing
 * the help window clears the cached reference and detaches the main-shell listener. A browser
 * failure surfaces as SWTError and is reported with an OS-specific message.
 */
package ch.fendenix.tax.common.presentation.cd.action.menu;

import ch.fendenix.tax.common.presentation.cd.TaxmeController;
import ch.fendenix.tax.common.presentation.cd.TaxmeLauncher;
import ch.fendenix.tax.common.presentation.cd.action.ActionBase;
import ch.fendenix.tax.common.presentation.cd.help.gui.HelpApplication;
import ch.fendenix.tax.common.presentation.cd.items.IButtonItem;
import ch.fendenix.tax.common.presentation.cd.util.ButtonCommand;
import ch.fendenix.tax.common.presentation.cd.util.DialogUtil;
import ch.fendenix.tax.common.presentation.cd.util.OsSupport;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.Shell;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HelpMainhelpAction extends ActionBase implements ButtonCommand {
    private static final Logger LOG = LoggerFactory.getLogger(HelpMainhelpAction.class);

    private HelpApplication helpApplication;
    private DisposeListener mainShellListener;
    private final Shell parentShell;
    private final String initialHelpItemId;

    public HelpMainhelpAction() {
        this(null);
    }

    public HelpMainhelpAction(@Nullable final String initialHelpItemId) {
        // Uses the controller's main shell as parent; the two-argument constructor accepts null
        // for both values.
        this(TaxmeController.getInstance().getShell(), initialHelpItemId);
    }

    public HelpMainhelpAction(
        @Nullable final Shell parentShell,
        @Nullable final String initialHelpItemId) {

        super("menu.help.mainhelp", "F1", "icon.menu.help.mainhelp");
        this.initialHelpItemId = initialHelpItemId;
        this.parentShell = parentShell;
    }

    @SuppressWarnings("null")
    @Override
    public void run() {
        try {
            if ((helpApplication == null)
                || ((helpApplication.getShell() != null) && helpApplication.getShell().isDisposed())) {
                openHelpWindow();
            }

            refreshHelp();
        } catch (SWTError e) {
            // Dropping the reference makes the next run build a fresh window instead of reusing
            // the failed one.
            helpApplication = null;
            LOG.error("Error running mainHelp: ", e);

            String msg;
            if (OsSupport.isLinuxOs()) {
                msg = "error.browser.linux";
            } else if (OsSupport.isMacOs()) {
                msg = "error.browser.mac";
            } else {
                msg = "error.browser.general";
            }
            DialogUtil.showErrorDialog(msg);
        }
    }

    private void openHelpWindow() {
        helpApplication = new HelpApplication(parentShell, initialHelpItemId);
        // Non-blocking, so open returns at once and run can go on to show and focus the window.
        helpApplication.setBlockOnOpen(false);
        helpApplication.create();
        helpApplication.open();

        mainShellListener = new DisposeListener() {
            @Override
            public void widgetDisposed(final DisposeEvent ev) {
                if ((helpApplication != null) && (helpApplication.getShell() != null)
                    && !helpApplication.getShell().isDisposed() && (TaxmeLauncher.isRestart() || !OsSupport.isMacOs())) {
                    helpApplication.getShell().dispose();
                }

            }
        };
        // The listener goes on the controller's shell, which may differ from parentShell; the
        // removal below uses the same controller shell.
        TaxmeController.getInstance().getShell().addDisposeListener(mainShellListener);

        helpApplication.getShell().addDisposeListener(new DisposeListener() {
            @Override
            public void widgetDisposed(final DisposeEvent ev) {
                // Clearing the field makes the next run reopen the window; the main-shell listener
                // is removed so it no longer points at a disposed help window.
                helpApplication = null;
                if (mainShellListener != null) {
                    final Shell shell = TaxmeController.getInstance().getShell();
                    if ((shell != null) && !shell.isDisposed()) {
                        shell.removeDisposeListener(mainShellListener);
                    }
                    mainShellListener = null;
                }

            }
        });
    }

    private void refreshHelp() {
        helpApplication.showCurrent();

        final Shell helpShell = helpApplication.getShell();

        // A minimized window is restored before focusing so it becomes visible again.
        if (helpShell.getMinimized()) {
            helpShell.setMinimized(false);
        }
        helpShell.setFocus();
    }

    @Override
    public void init(final IButtonItem buttonDTO) {
    }

    @Override
    public void execute(final IButtonItem buttonDTO) {
        run();
    }
}
