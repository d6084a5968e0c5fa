/*
 * Checks an update site for newer application versions and installs them, either on request from
 * the menu or at startup. isUpdateNeeded throttles startup checks with a stored timestamp and
 * interval; run then searches the site in a cancellable progress dialog, lists the available
 * updates, asks for confirmation unless updates are forced, downloads them in a second progress
 * dialog and closes the application. requestSource decides how much is shown: user requests report
 * every outcome, while startup checks stay silent when nothing is found and only optionally offer
 * a retry when the search fails.
 */
package ch.fendenix.tax.common.presentation.cd.action.menu;

import ch.fendenix.lib.update.IProgressListener;
import ch.fendenix.lib.update.UpdateManager;
import ch.fendenix.lib.update.UpdateVersion;
import ch.fendenix.lib.update.exception.CommunicationException;
import ch.fendenix.lib.update.type.UpdateConfig;
import ch.fendenix.tax.common.presentation.cd.Messages;
import ch.fendenix.tax.common.presentation.cd.TaxmeConfig;
import ch.fendenix.tax.common.presentation.cd.TaxmeController;
import ch.fendenix.tax.common.presentation.cd.action.ActionBase;
import ch.fendenix.tax.common.presentation.cd.dialog.TaxmeProgressMonitorDialog;
import ch.fendenix.tax.common.presentation.cd.dialog.UpdateCommunicationErrorDialog;
import ch.fendenix.tax.common.presentation.cd.util.DialogUtil;
import ch.fendenix.tax.common.presentation.cd.util.ImmediatelyCancelable;

import java.lang.reflect.InvocationTargetException;
import java.util.Date;
import java.util.Locale;
import java.util.NavigableSet;
import java.util.Objects;
import java.util.concurrent.Callable;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UtilUpdateAction extends ActionBase {
    private static final Logger LOG = LoggerFactory.getLogger(UtilUpdateAction.class);

    /**
     * Built once when the class loads, from configuration values; the signature file extension
     * falls back to .dsig when none is configured.
     */
    private static final UpdateConfig UPDATE_CONFIG =
        new UpdateConfig(TaxmeConfig.getString("update.protocol"), TaxmeConfig.getString("update.server"),
            TaxmeConfig.getInt("update.port"), TaxmeConfig.getString("update.path"),
            TaxmeConfig.getUpdateSignatureVerifier(), TaxmeConfig.getUpdateSiteTrustManagerProvider(),
            coalesceNN(TaxmeConfig.getString("update.signature.file-extension"), ".dsig"));

    /**
     * Values for requestSource; any value other than USER_REQUEST is handled as a background check
     * in the error paths, while only STARTUP_REQUEST is throttled.
     */
    public static final int USER_REQUEST = 0;
    public static final int STARTUP_REQUEST = 1;

    private int requestSource = USER_REQUEST;
    /**
     * When true the confirmation dialog is skipped and found updates are installed directly; read
     * from the configuration with false as default.
     */
    private boolean forceUpdate = TaxmeConfig.getBoolean("update.force", false);

    public UtilUpdateAction(final String nameKey, final int requestSource) {
        super(nameKey);
        this.requestSource = requestSource;
    }

    @SuppressWarnings("unchecked")
    @SafeVarargs
    private static <T> @Nullable T coalesce(final T... tries) {
        for (final T aTry : tries) {
            if (aTry != null) {
                return aTry;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    @SafeVarargs
    private static <T> T coalesceNN(final T... tries) {
        // Throws NullPointerException when every argument is null.
        return Objects.requireNonNull(coalesce(tries));
    }

    @Override
    public void run() {

        // For startup requests this also stores the current time, before the search runs.
        if (!isUpdateNeeded()) {
            return;
        }

        final Shell parentShell = TaxmeController.getInstance().getShell();

        boolean doingUpdate = false;
        try {

            final ImmediatelyCancelable<UpdateManager> searchTask =
                new ImmediatelyCancelable<UpdateManager>(new Callable<UpdateManager>() {
                    @Override
                    public UpdateManager call() throws Exception {
                        return UpdateManager.openUpdateSite(UPDATE_CONFIG);
                    }
                }) {
                    @Override
                    protected void start(final IProgressMonitor monitor) {
                        monitor.beginTask(Messages.translate("label.application.update.search"), IProgressMonitor.UNKNOWN);
                    }
                };

            // Blocks until the search ends; by the JFace runnable contract, exceptions thrown
            // inside it arrive wrapped in InvocationTargetException.
            run(searchTask);

            final UpdateManager updateManager = searchTask.getResult();
            assert updateManager != null;

            final NavigableSet<UpdateVersion> availableUpdates = updateManager.getAvailableUpdates();

            if (!updateManager.isUpdateAvailable()) {
                if (requestSource == USER_REQUEST) {
                    // Counts as the first installed version when no updates are pending and the
                    // site knows at most one version, which gets its own message.
                    final boolean factoryVersion =
                        availableUpdates.isEmpty() && (updateManager.getAvailableVersions().size() <= 1);
                    if (factoryVersion) {
                        DialogUtil.showInfoDialog(parentShell, "label.application.update.noinitialupdate");
                        return;
                    }

                    DialogUtil.showInfoDialog(parentShell, "label.application.update.nothing");
                }
                // Startup checks that find nothing return without any dialog.
                return;
            }

            // Formatted with the controller's locale so descriptions appear in the UI language.
            final String updatesText = formatUpdates(TaxmeController.getInstance().getLocale(), availableUpdates);

            if (forceUpdate
                || DialogUtil.showConfirmDialog(parentShell, "label.application.update.ask", updatesText)) {

                // Set before the download so a later failure is reported to the user even for
                // startup checks.
                doingUpdate = true;
                final ImmediatelyCancelable<Void> downloadTask = new ImmediatelyCancelable<Void>(new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        updateManager.update();

                        return null;
                    }
                }) {
                    @Override
                    protected void start(final IProgressMonitor monitor) {
                        // 100 work units, matching the percent values the update manager reports.
                        monitor.beginTask(Messages.translate("label.application.update.downloading"), 100);

                        updateManager.addProgressListener(new IProgressListener() {
                            int progress = 0;

                            @Override
                            public void updateProgress(final String resource) {
                                monitor.subTask(resource);
                            }

                            @Override
                            public void updateProgress(final int percent) {
                                // Only forward movement is reported, since worked takes
                                // increments. Example: reports of 10, 30, 25, 60 give worked(10),
                                // worked(20), nothing, then worked(30), and progress ends at 60.
                                final int advance = percent - progress;
                                if (advance > 0) {
                                    monitor.worked(advance);
                                    progress = percent;
                                }
                            }

                            @Override
                            public void updateFinished() {
                            }

                            @Override
                            public void updateCancelled() {
                            }
                        });
                    }
                };
                run(downloadTask);
                DialogUtil.showInfoDialog(parentShell, "label.application.update.finished");
                TaxmeController.getInstance().close();
            }

            assert updateManager != null;

        } catch (final InterruptedException e) {
            // An interrupted search or download ends the action with only a debug log entry.
            LOG.debug("Update interrupted.", e);
        } catch (final InvocationTargetException e) {
            LOG.error("update search failed", e);
            // A search failure on a non-user request takes the retry path below; every other
            // failure here gets an error dialog.
            if (!doingUpdate && (requestSource != USER_REQUEST)) {
                // search at startup failed: optionally offer the user to retry
                final String sShowStartupUpdateErrorView =
                    TaxmeConfig.getString("update.atStartup.showStartupUpdateErrorView");
                // Boolean.valueOf yields false for a missing or unrecognised value, so the dialog
                // then stays hidden.
                final boolean showStartupUpdateErrorView = Boolean.valueOf(sShowStartupUpdateErrorView);
                if (showStartupUpdateErrorView) {
                    final UpdateCommunicationErrorDialog dialog = new UpdateCommunicationErrorDialog(parentShell);
                    dialog.open();
                    final int returnCode = dialog.getReturnCode();
                    // The dialog's option is stored before acting on its result, so unticking it
                    // suppresses this dialog on later startups.
                    TaxmeConfig.setValue("update.atStartup.showStartupUpdateErrorView",
                        String.valueOf(dialog.isShowStartupUpdateErrorView()));
                    if (returnCode == Window.OK) {
                        // Retrying calls run again, which re-checks the interval; the last-update
                        // time just stored is cleared first, so the retry searches again.
                        TaxmeConfig.setValue("update.atStartup.lastUpdate", "0");
                        // requestSource is unchanged, so a retry that fails again can bring this
                        // dialog up again while the option stays on.
                        run();
                    }
                }
            } else {

                final String msgKey;
                // A CommunicationException as the wrapped cause selects a dedicated message key.
                if (e.getCause() instanceof CommunicationException) {
                    msgKey = "label.application.update.error.communication";
                } else {
                    msgKey = "label.application.update.error";
                }

                DialogUtil.showErrorDialog(TaxmeController.getInstance().getShell(), msgKey);

            }
        } catch (final Exception e) {
            LOG.error("update search failed", e);
            // Other exceptions are always logged, but shown only during a download or for a user
            // request.
            if (doingUpdate || (requestSource == USER_REQUEST)) {

                DialogUtil.showErrorDialog(parentShell, "label.application.update.error");

            }
        }
    }

    private @NonNull String formatUpdates(
        final @NonNull Locale locale,
        final @NonNull NavigableSet<UpdateVersion> availableUpdates) {

        assert locale != null;
        assert availableUpdates != null;

        final StringBuilder bld = new StringBuilder();
        // Versions are listed in reverse set order, each as a "--- number ---" header, its
        // localized description if any, then a blank line.
        for (final UpdateVersion v : availableUpdates.descendingSet()) {
            bld.append("--- ").append(v.getVersionNumber()).append(" ---").append('\n');
            final String desc = v.getDescription(locale);
            if (desc != null) {
                bld.append(desc);
            }
            bld.append('\n');
            bld.append('\n');
        }
        return bld.toString();
    }

    private boolean isUpdateNeeded() {

        if (requestSource == STARTUP_REQUEST) {
            // Default interval of five hours, kept when the configured value is missing or not a
            // number.
            int updateIntervalInHours = 5;
            final String sUpdateIntervalInHours =
                TaxmeConfig.getString("update.atStartup.intervalInHours");
            try {
                updateIntervalInHours = Integer.parseInt(sUpdateIntervalInHours);
            } catch (final NumberFormatException nfe) {
                LOG.error("no correct update interval set", nfe);
            }

            long lLastUpdate = 0;
            final String sLastUpdate = TaxmeConfig.getString("update.atStartup.lastUpdate");
            // Missing or unparsable timestamps leave lLastUpdate at 0, which counts as never
            // checked.
            if (sLastUpdate != null) {
                try {
                    lLastUpdate = Long.parseLong(sLastUpdate);
                } catch (final NumberFormatException nfe) {
                    LOG.error("last update date not set", nfe);
                }
            }

            final Date actualDate = new Date();

            // Example: last check at T with interval 5 gives next = T + 18,000,000 ms; a start at
            // T plus four hours returns false, one at T plus six hours stores the new time and
            // returns true. The 60L factors make the product a long.
            if (lLastUpdate > 0) {
                final long updateIntervalInHoursAsMiliseconds = updateIntervalInHours * 60L * 60L * 1000L;
                final long lNextUpdate = lLastUpdate + updateIntervalInHoursAsMiliseconds;
                final Date nextUpdate = new Date(lNextUpdate);

                if (actualDate.before(nextUpdate)) {
                    return false;
                }
            }

            // Stored before searching, so a startup check counts as done even when the search then
            // fails.
            TaxmeConfig.setValue("update.atStartup.lastUpdate", String.valueOf(actualDate.getTime()));
        }
        return true;
    }

    private void run(final IRunnableWithProgress r) throws InvocationTargetException, InterruptedException {
        final TaxmeProgressMonitorDialog dlg =
            new TaxmeProgressMonitorDialog(TaxmeController.getInstance().getShell());

        // Runs the task in a separate thread with cancel enabled inside the progress dialog; the
        // call returns when the task ends.
        dlg.run(true, true, r);
    }
}
