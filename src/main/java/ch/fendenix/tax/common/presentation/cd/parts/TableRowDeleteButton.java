package ch.fendenix.tax.common.presentation.cd.parts;

import ch.fendenix.tax.common.presentation.cd.Messages;
import ch.fendenix.tax.common.presentation.cd.TaxmeController;
import ch.fendenix.tax.common.presentation.cd.util.DialogUtil;
import ch.fendenix.tax.common.presentation.cd.util.GuiUtil;
import ch.fendenix.tax.common.presentation.cd.widgets.TaxmeButton;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Table;

/**
 * Button in the first column of an editable table row; after confirmation it deletes the row entry
 * from the data model and shows the form again.
 */
public class TableRowDeleteButton extends TaxmeButton {

	/** Data-model key of the row entry, e.g. <tt>Kinder.Kind[2]</tt>. */
	private String row;

	/**
	 * @param table the table holding the row
	 */
	public TableRowDeleteButton(Table table) {
		super(table, SWT.PUSH);
		setImage(GuiUtil.getImageRegistry().get("icon.button.delete"));
		setToolTipText(Messages.translate("label.button.delete"));
		addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent ev) {
				// Without a row key there is nothing to delete; the question comes first, so
				// answering no changes nothing.
				if (row != null && DialogUtil.showYesNoDialog("message.askTableRowDelete")) {
					TaxmeController ctrl = TaxmeController.getInstance();
					ctrl.getTmoCdSession().delete(row);
					// The form is shown again so that the deleted row disappears.
					ctrl.update();
				}
			}
		});
	}

	/**
	 * @param row data-model key of the row entry the button deletes
	 */
	public void setRow(String row) {
		this.row = row;
	}
}
