/*
 * Table-row click action whose selection-event overload delegates to the no-argument run, which
 * does nothing, like the Object overload.
 */
package ch.fendenix.tax.common.presentation.cd.action;

import org.eclipse.jface.viewers.SelectionChangedEvent;

public class TablerowClickAction extends ActionBase {

	protected TablerowClickAction() {
		super("table.row.click");
	}

	@Override
	public void run() {
		// See overloaded selection event
	}

	@Override
	public void run(final Object sourceData) {
	}

	public void run(SelectionChangedEvent event) {
		run();
	}
}
