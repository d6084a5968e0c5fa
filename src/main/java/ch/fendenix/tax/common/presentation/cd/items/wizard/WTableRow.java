package ch.fendenix.tax.common.presentation.cd.items.wizard;

import ch.fendenix.tax.common.presentation.cd.items.ITableRow;
import ch.fendenix.tax.common.presentation.cd.items.common.ATableRow;
import ch.fendenix.tax.common.transfer.dto.WizardDisplayInfoDTO;

import java.util.List;

/**
 * Implementation of a {@link ITableRow} for wizard tables. Wizard tables show the row state in
 * column 0, so the cells start with a placeholder for that column, followed by one cell per column
 * the table shows.
 */
public class WTableRow extends ATableRow {

	/** Placeholder cell of the state column. */
	private static final Object STATE_CELL = "";

	private final WizardDisplayInfoDTO.RowItemDTO row;

	/**
	 * @param row the row
	 * @param emptyRow true for the row that adds a new entry
	 * @param table the table the row belongs to
	 */
	public WTableRow(WizardDisplayInfoDTO.RowItemDTO row, boolean emptyRow, WTableItem table) {
		// The caller says whether this is the row that adds a new entry; that row is never
		// deletable.
		super(row.getUniqueItemIdentifier(), row.getDmkTableEntry(), !emptyRow && row.isDeletable(),
			row.getState());
		this.row = row;
		// The placeholder must come first, because readers index wizard cells by table column and
		// column 0 is the state.
		cells.add(STATE_CELL);
		List<WizardDisplayInfoDTO.ColDefItemDTO> coldefs = table.getItem().getColdefs();
		List<? extends WizardDisplayInfoDTO.AbstractItemDTO> cols = row.getCols();
		for (int i = 0; cols != null && i < cols.size(); i++) {
			// cells of the columns the table dropped (states 11 and 12) are dropped as well
			if (coldefs != null && i < coldefs.size()
				&& (coldefs.get(i).getState() == 11 || coldefs.get(i).getState() == 12)) {
				// Only the cell list skips the dropped column; i keeps indexing coldefs and cols
				// together.
				continue;
			}
			Object col = cols.get(i);
			if (col instanceof WizardDisplayInfoDTO.ItemItemDTO) {
				cells.add(new WValueItem((WizardDisplayInfoDTO.ItemItemDTO) col, true));
			} else if (col instanceof WizardDisplayInfoDTO.ButtonDTO) {
				cells.add(new WButtonItem((WizardDisplayInfoDTO.ButtonDTO) col, true));
			} else {
				// Other entries are kept as they are, as cells without an editor.
				cells.add(col);
			}
		}
	}

	public WizardDisplayInfoDTO.RowItemDTO getItem() {
		return row;
	}
}
