/*
 * Service interface through which CloseListenerFactory lets a ServiceLoader-registered
 * implementation supply the close listener for a shell.
 */
package ch.fendenix.tax.common.presentation.cd.listeners;

import ch.fendenix.tax.common.presentation.bd.cd.DvbTaxCdSession;
import ch.fendenix.tax.common.presentation.cd.Taxme;
import ch.fendenix.tax.common.presentation.cd.util.FileHistory;

import org.eclipse.swt.widgets.Shell;

public interface CloseListenerProvider {

    CloseListener createCloseListener(FileHistory fileHistory,
                                      Taxme taxme,
                                      Shell shell,
                                      DvbTaxCdSession tmoSession);
}
