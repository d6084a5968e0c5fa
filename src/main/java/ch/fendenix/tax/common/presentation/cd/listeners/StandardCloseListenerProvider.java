/*
 * Fallback provider used by CloseListenerFactory when no other CloseListenerProvider is
 * registered; it builds a plain CloseListener.
 */
package ch.fendenix.tax.common.presentation.cd.listeners;

import ch.fendenix.tax.common.presentation.bd.cd.DvbTaxCdSession;
import ch.fendenix.tax.common.presentation.cd.Taxme;
import ch.fendenix.tax.common.presentation.cd.util.FileHistory;

import org.eclipse.swt.widgets.Shell;

public class StandardCloseListenerProvider implements CloseListenerProvider {

    @Override
    public CloseListener createCloseListener(FileHistory fileHistory,
                                             Taxme taxme,
                                             Shell shell,
                                             DvbTaxCdSession tmoSession) {
        // Passes the arguments through unchanged; the listener starts with this session and
        // replaces it with the controller's session at close time.
        return new CloseListener(fileHistory, taxme, shell, tmoSession);
    }
}
