package ch.fendenix.tax.common.presentation.cd.items.wizard;

import ch.fendenix.tax.common.engine.wizarddisplay.DisplayItemUniqueID;
import ch.fendenix.tax.common.presentation.cd.items.ITableRow;
import ch.fendenix.tax.common.transfer.dto.WizardDisplayInfoDTO;

import java.util.ArrayList;
import java.util.List;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Implementation of a {@link ITableRow} for wizard tables. Wizard tables show the row state in
 * column 0, so the cells start with a placeholder for that column, followed by one cell per column
 * the table shows.
 */
public class WTableRow implements ITableRow {

	/** Placeholder cell of the state column. */
	private static final Object STATE_CELL = "";

	private final WizardDisplayInfoDTO.RowItemDTO row;

	private final boolean emptyRow;

	private final List<Object> cells = new ArrayList<>();

	/**
	 * @param row the row
	 * @param emptyRow true for the row that adds a new entry
	 * @param table the table the row belongs to
	 */
	public WTableRow(WizardDisplayInfoDTO.RowItemDTO row, boolean emptyRow, WTableItem table) {
		this.row = row;
		this.emptyRow = emptyRow;
		cells.add(STATE_CELL);
		List<WizardDisplayInfoDTO.ColDefItemDTO> coldefs = table.getItem().getColdefs();
		List<? extends WizardDisplayInfoDTO.AbstractItemDTO> cols = row.getCols();
		for (int i = 0; cols != null && i < cols.size(); i++) {
			// cells of the columns the table dropped (states 11 and 12) are dropped as well
			if (coldefs != null && i < coldefs.size()
				&& (coldefs.get(i).getState() == 11 || coldefs.get(i).getState() == 12)) {
				continue;
			}
			Object col = cols.get(i);
			if (col instanceof WizardDisplayInfoDTO.ItemItemDTO) {
				cells.add(new WValueItem((WizardDisplayInfoDTO.ItemItemDTO) col, true));
			} else if (col instanceof WizardDisplayInfoDTO.ButtonDTO) {
				cells.add(new WButtonItem((WizardDisplayInfoDTO.ButtonDTO) col, true));
			} else {
				cells.add(col);
			}
		}
	}

	@Override
	public @NonNull DisplayItemUniqueID getUID() {
		return row.getUniqueItemIdentifier();
	}

	@Override
	public @Nullable String getDmkTableEntry() {
		return row.getDmkTableEntry();
	}

	@Override
	public boolean isDeletable() {
		return !emptyRow && row.isDeletable();
	}

	@Override
	public int getState() {
		return row.getState();
	}

	@Override
	public List<Object> getCells() {
		return cells;
	}

	public WizardDisplayInfoDTO.RowItemDTO getItem() {
		return row;
	}
}
