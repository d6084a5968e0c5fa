package ch.fendenix.tax.common.presentation.cd.items.expert;

import ch.fendenix.tax.common.engine.wizarddisplay.DisplayItemUniqueID;
import ch.fendenix.tax.common.presentation.cd.items.ITableRow;
import ch.fendenix.tax.common.transfer.dto.ExpertDisplayInfoDTO;

import java.util.ArrayList;
import java.util.List;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Implementation of a {@link ITableRow} for expert tables. Value i of the row belongs to column i of
 * all columns; only the cells of the input columns are shown. Rows of enhanced tables hold freely
 * placed items instead, kept with the zoom for their own builder.
 */
public class ETableRow implements ITableRow {

	private final ExpertDisplayInfoDTO.TableDTO.RowDTO row;

	private final float zoom;

	private final List<Object> cells = new ArrayList<>();

	private final List<ExpertDisplayInfoDTO.ItemDTO> items = new ArrayList<>();

	/**
	 * @param row the row
	 * @param allCols all columns of the table, in the order of the row values
	 * @param zoom zoom of the form
	 * @param table the table the row belongs to
	 */
	public ETableRow(ExpertDisplayInfoDTO.TableDTO.RowDTO row, List<ExpertDisplayInfoDTO.TableDTO.ColumnDTO> allCols,
		float zoom, ETableItem table) {
		this.row = row;
		this.zoom = zoom;
		List<ExpertDisplayInfoDTO.TableDTO.ColumnDTO> inputCols =
			table.isEnhanced() ? allCols : table.getItem().getInputColumns();
		List<?> values = row.getValues();
		for (int i = 0; values != null && i < values.size(); i++) {
			Object value = values.get(i);
			if (value instanceof ExpertDisplayInfoDTO.ItemDTO) {
				items.add((ExpertDisplayInfoDTO.ItemDTO) value);
				continue;
			}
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
				cells.add(value);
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
		return !row.isEmptyRow() && row.isDeletable();
	}

	@Override
	public int getState() {
		return row.getState();
	}

	@Override
	public List<Object> getCells() {
		return cells;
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
