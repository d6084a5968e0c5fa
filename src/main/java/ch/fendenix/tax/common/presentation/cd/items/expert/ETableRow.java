package ch.fendenix.tax.common.presentation.cd.items.expert;

import ch.fendenix.tax.common.presentation.cd.items.ITableRow;
import ch.fendenix.tax.common.presentation.cd.items.common.ATableRow;
import ch.fendenix.tax.common.transfer.dto.ExpertDisplayInfoDTO;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of a {@link ITableRow} for expert tables. Value i of the row belongs to column i of
 * all columns; only the cells of the input columns are shown. Rows of enhanced tables hold freely
 * placed items instead, kept with the zoom for their own builder.
 */
public class ETableRow extends ATableRow {

	private final ExpertDisplayInfoDTO.TableDTO.RowDTO row;

	private final float zoom;

	private final List<ExpertDisplayInfoDTO.ItemDTO> items = new ArrayList<>();

	/**
	 * @param row the row
	 * @param allCols all columns of the table, in the order of the row values
	 * @param zoom zoom of the form
	 * @param table the table the row belongs to
	 */
	public ETableRow(ExpertDisplayInfoDTO.TableDTO.RowDTO row, List<ExpertDisplayInfoDTO.TableDTO.ColumnDTO> allCols,
		float zoom, ETableItem table) {
		// The row that adds a new entry is never deletable, whatever the transfer object says.
		super(row.getUniqueItemIdentifier(), row.getDmkTableEntry(), !row.isEmptyRow() && row.isDeletable(),
			row.getState());
		this.row = row;
		this.zoom = zoom;
		// Enhanced tables keep every column; other tables show only their input columns.
		List<ExpertDisplayInfoDTO.TableDTO.ColumnDTO> inputCols =
			table.isEnhanced() ? allCols : table.getItem().getInputColumns();
		List<?> values = row.getValues();
		// A null value list gives a row without cells.
		for (int i = 0; values != null && i < values.size(); i++) {
			Object value = values.get(i);
			// Freely placed items are collected before the column checks, so they are kept even
			// when they lie past the last column.
			if (value instanceof ExpertDisplayInfoDTO.ItemDTO) {
				items.add((ExpertDisplayInfoDTO.ItemDTO) value);
				continue;
			}
			// Values past the column list, or in a column that is not an input column, get no
			// cell, so cell k is the k-th input column shown and not column k.
			if (i >= allCols.size() || !inputCols.contains(allCols.get(i))) {
				continue;
			}
			ExpertDisplayInfoDTO.TableDTO.ColumnDTO col = allCols.get(i);
			if (value instanceof ExpertDisplayInfoDTO.TableDTO.ValueCellDTO) {
				cells.add(new EValueCell((ExpertDisplayInfoDTO.TableDTO.ValueCellDTO) value, col, zoom, row));
			} else if (value instanceof ExpertDisplayInfoDTO.TableDTO.LabelCellDTO) {
				cells.add(new ELabelCellItem((ExpertDisplayInfoDTO.TableDTO.LabelCellDTO) value, col, zoom, row));
			} else if (value instanceof ExpertDisplayInfoDTO.TableDTO.ButtonCellDTO) {
				cells.add(new EButtonCell((ExpertDisplayInfoDTO.TableDTO.ButtonCellDTO) value, col, zoom, row));
			} else {
				// Other values are kept as they are and stand for a column without an editor.
				cells.add(value);
			}
		}
	}

	/**
	 * @return the freely placed items of a row of an enhanced table
	 */
	public List<ExpertDisplayInfoDTO.ItemDTO> getItems() {
		return items;
	}

	public float getZoom() {
		return zoom;
	}

	public ExpertDisplayInfoDTO.TableDTO.RowDTO getItem() {
		return row;
	}
}
