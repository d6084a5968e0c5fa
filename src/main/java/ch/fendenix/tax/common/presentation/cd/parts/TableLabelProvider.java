package ch.fendenix.tax.common.presentation.cd.parts;

import ch.fendenix.tax.common.presentation.cd.Messages;
import ch.fendenix.tax.common.presentation.cd.items.IButtonItem;
import ch.fendenix.tax.common.presentation.cd.items.ITableRow;
import ch.fendenix.tax.common.presentation.cd.items.IValueItem;
import ch.fendenix.tax.common.presentation.cd.items.wizard.WTableRow;
import ch.fendenix.tax.common.presentation.cd.util.GuiUtil;
import ch.fendenix.tax.common.transfer.dto.WizardDisplayInfoDTO;

import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

/**
 * Labels of a read-only table: column 0 shows the state of the row, the other columns the rendered
 * cells.
 */
public class TableLabelProvider extends LabelProvider implements ITableLabelProvider {

	@Override
	public @Nullable Image getColumnImage(Object element, int columnIndex) {
		if (columnIndex == 0 && element instanceof ITableRow) {
			int state = ((ITableRow) element).getState();
			// The second argument is false only for greyed rows (state 11).
			return GuiUtil.createStateImage(state, state != 11);
		}
		return null;
	}

	@Override
	public String getColumnText(Object element, int columnIndex) {
		// Column 0 is the state column and shows only the image.
		if (columnIndex == 0 || !(element instanceof ITableRow)) {
			return "";
		}
		Object cell = getCell((ITableRow) element, columnIndex);
		if (cell instanceof IValueItem) {
			String text = ((IValueItem) cell).getRenderedValue();
			return text == null ? "" : text;
		}
		if (cell instanceof IButtonItem && ((IButtonItem) cell).getNameKey() != null) {
			return Messages.configurableTranslate(((IButtonItem) cell).getNameKey());
		}
		if (cell instanceof WizardDisplayInfoDTO.LabelItemDTO) {
			// A label cell shows its translated name.
			return Messages.configurableTranslate(((WizardDisplayInfoDTO.LabelItemDTO) cell).getName().toString());
		}
		return "";
	}

	/**
	 * Wizard rows hold the state column as their first cell, expert rows start with column 1.
	 *
	 * @return the cell shown in the given column, or null
	 */
	static @Nullable Object getCell(ITableRow row, int columnIndex) {
		List<Object> cells = row.getCells();
		// Example: column 2 is cell 2 of a wizard row (cell 0 is the placeholder) and cell 1 of an
		// expert row.
		int index = row instanceof WTableRow ? columnIndex : columnIndex - 1;
		// An index out of range gives null, which is shown as empty text.
		return index >= 0 && index < cells.size() ? cells.get(index) : null;
	}
}
