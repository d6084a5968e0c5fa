/*
 * Runs when the shell closes. If TaxmeController.askForSave returns false, the close is vetoed.
 * Otherwise the configuration, file history, view mode and last loaded file are written to
 * TaxmeConfig, which is stored once at the end. After that, taxme is detached from the session's
 * undo/redo state events.
 */
package ch.fendenix.tax.common.presentation.cd.listeners;

import ch.fendenix.tax.common.presentation.bd.cd.DvbTaxCdSession;
import ch.fendenix.tax.common.presentation.cd.Taxme;
import ch.fendenix.tax.common.presentation.cd.TaxmeConfig;
import ch.fendenix.tax.common.presentation.cd.TaxmeController;
import ch.fendenix.tax.common.presentation.cd.util.FileHistory;

import java.io.File;
import java.util.Iterator;
import java.util.Objects;

import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

public class CloseListener implements Listener {

    private FileHistory fileHistory;
    private Taxme taxme;
    private Shell shell;
    private DvbTaxCdSession tmoSession;


    public CloseListener(FileHistory fileHistory, Taxme taxme, Shell shell, DvbTaxCdSession tmoSession) {
        super();
        this.fileHistory = fileHistory;
        this.taxme = taxme;
        this.shell = shell;
        this.tmoSession = tmoSession;
    }

    /**
     * Writes history entries in iterator order under numbered keys starting at 0, so two entries
     * give file.0.path and file.1.path.
     */
    private void saveFileHistory() {
        int i = 0;
        for (Iterator<File> it = fileHistory.entries(); it.hasNext();) {
            File file = it.next();
            TaxmeConfig.setValue("file." + i + ".path", file.getAbsolutePath());
            i++;
        }
    }

    public void handleEvent(Event ev) {
        if (!TaxmeController.getInstance().askForSave()) {
            // Setting doit to false cancels the SWT close, so the shell stays open and nothing is
            // saved.
            ev.doit = false;
            return;
        }

        // after a model reload the controller holds a new session
        tmoSession = TaxmeController.getInstance().getTmoCdSession();
        taxme.saveConfiguration();
        // A null shell throws here, before any history or file setting is written.
        Objects.requireNonNull(shell)
               .dispose();
        // save history
        saveFileHistory();
        // save window settings
        TaxmeConfig.setValue("view.mode", TaxmeController.getInstance()
                                                         .getMode()
                                                         .getId());
        // set last loaded file
        File currentFile = tmoSession.getFile();
        // with temp files the session file is a copy deleted on exit; the user's file is the source
        if (currentFile != null && TaxmeController.getInstance().isTempTaxfileEnabled()) {
            currentFile = tmoSession.getSourceTaxFile();
        }
        // Without a file the key is removed, so no earlier path is left in the configuration.
        if (currentFile != null) {
            TaxmeConfig.setValue("lastfile.path", currentFile.getAbsolutePath());
        } else {
            TaxmeConfig.remove("lastfile.path");
        }
        TaxmeConfig.store();
        // Detaches taxme from the session read above, which is the controller's current one rather
        // than the one passed to the constructor.
        tmoSession.removeUndoRedoStateListener(taxme);
    }
}
