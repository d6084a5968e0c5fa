package ch.fendenix.tax.common.presentation.cd.dialog;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.eclipse.swt.widgets.Shell;

/**
 * The progress dialog of the application (translated title and cancel button) for long tasks
 * such as the online update and printing.
 */
public class TaxmeProgressMonitorDialog extends ProgressMonitorDialog {

	/**
	 * @param shell the parent shell, may be null
	 */
	public TaxmeProgressMonitorDialog(@Nullable Shell shell) {
		// Only passes the shell on; all behaviour comes from the superclass.
		super(shell);
	}
}
