package ch.fendenix.tax.common.presentation.cd.action;

import ch.fendenix.tax.common.printing.PrintEntry;

import java.util.List;

/**
 * A print action offered as a print-all choice in the print dialog.
 */
public abstract class PrintableActionBase extends ActionBase {

	/**
	 * @param nlsKey the resource key of the label
	 */
	protected PrintableActionBase(final String nlsKey) {
		// Subclasses are offered by the print dialog through ActionRegistry.getPrintActions.
		super(nlsKey);
	}

	/**
	 * @param entries all print entries of the declaration
	 * @return the choice for the print dialog, labelled with this action's text
	 */
	public abstract MixedPrintableAction toMixedPrintableAction(List<PrintEntry> entries);
}
