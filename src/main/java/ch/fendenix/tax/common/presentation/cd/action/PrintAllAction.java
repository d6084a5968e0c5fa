package ch.fendenix.tax.common.presentation.cd.action;

import ch.fendenix.tax.common.presentation.common.print.FormRendererConfiguration;
import ch.fendenix.tax.common.printing.PrintEntry;

import java.util.List;

/**
 * Prints all forms that hold data, without copy mark.
 */
public class PrintAllAction extends PrintableActionBase {

	/**
	 * Creates the action; it touches neither the registry nor the session, because the registry
	 * creates it while it is being built.
	 */
	public PrintAllAction() {
		super("label.print.all");
	}

	@Override
	public MixedPrintableAction toMixedPrintableAction(final List<PrintEntry> entries) {
		// A default renderer configuration means no copy mark is set. The choice carries this
		// action's text as its label.
		return new MixedPrintableAction(entries, new FormRendererConfiguration(), getText());
	}
}
