/*
 * Wraps one expert table cell DTO together with its column and row DTOs and answers the display
 * and input questions a cell view asks. The column supplies alignment, type, background and the
 * converter that sets input limits, the row decides whether blank input is validated, and the cell
 * DTO supplies the font. Subclasses reach the column and row through the protected getters and can
 * override any answer.
 */
package ch.fendenix.tax.common.presentation.cd.items.expert;

import ch.fendenix.tax.common.presentation.cd.expertdisplay.ExpertGuiUtil;
import ch.fendenix.tax.common.transfer.dto.ColorDTO;
import ch.fendenix.tax.common.transfer.dto.ExpertDisplayInfoDTO;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;

/**
 * Base class for the cells of an expert table.
 */
@SuppressWarnings("checkstyle:designforextension")
public abstract class ETableCell<CDTO extends ExpertDisplayInfoDTO.TableDTO.CellDTO> extends
	AExpertItem<ExpertDisplayInfoDTO.ItemDTO, CDTO> {

	private final ExpertDisplayInfoDTO.TableDTO.ColumnDTO col;

	private final ExpertDisplayInfoDTO.TableDTO.RowDTO row;

	private final ExpertDisplayInfoDTO.TableDTO.CellDTO cell;

	protected ETableCell(CDTO cell, ExpertDisplayInfoDTO.TableDTO.ColumnDTO col, float zoom,
           ExpertDisplayInfoDTO.TableDTO.RowDTO row) {
		super(cell, zoom);
		this.cell = cell;
		this.col = col;
		this.row = row;
	}

	public String getAlign() {
		return col.getAlignmentString();
	}

	/**
	 * Uses the column converter's maximum when the column has one, and falls back to 100
	 * characters otherwise.
	 */
	public int getMaxLength() {
		if (col.getRendererAndInputValidator() != null) {
			return col.getRendererAndInputValidator().getMaxLength();
		}
		return 100;
	}

	/**
	 * Lets the column converter count the input when there is one; otherwise the result is the
	 * plain character count, with null counting as 0.
	 */
	public int calcLength(String input) {
		if (col.getRendererAndInputValidator() != null) {
			return col.getRendererAndInputValidator().calcLength(input);
		}
		return input == null ? 0 : input.length();
	}

	@Nullable
	public String getRegularExpression() {
		if (col.getRendererAndInputValidator() != null) {
			return col.getRendererAndInputValidator().getUserInputRegExpPattern();
		}
		return null;
	}

	/**
	 * Cells of a row flagged as the empty row skip validation when left blank, and cells of every
	 * other row validate.
	 */
	public boolean isValidateIfLeftEmpty() {
		return !row.isEmptyRow();
	}

	@Nullable
	public Object getOptionValue() {
		return null;
	}

	public int getType() {
		return col.getType();
	}

	/**
	 * The cell's own font DTO is turned into an SWT font scaled by the current zoom.
	 */
	public Font getFont() {
		return ExpertGuiUtil.getFont(cell.getFont(), getZoom());
	}

	@Override
	@Nullable
	public Color getBackgroundColor() {
		// Goes through the overridden getColor, so a column without a background colour yields
		// WHITE.
		return getColor(getColumn().getBackground());
	}

	@Override
	@Nullable
	public Color getForegroundColor() {
		// The foreground is fixed to BLACK whatever the cell or column holds.
		return BLACK;
	}

	protected ExpertDisplayInfoDTO.TableDTO.ColumnDTO getColumn() {
		return col;
	}

	protected ExpertDisplayInfoDTO.TableDTO.RowDTO getRow() {
		return row;
	}

	@Override
	public boolean isMoveToForeground() {
		return false;
	}

	@Override
	@Nullable
	protected Color getColor(ColorDTO color) {
		// A null ColorDTO maps to WHITE instead of being handed to the base conversion.
		if (color == null) {
			return WHITE;
		}
		return super.getColor(color);
	}

	@Override
	@NonNull
	public String toString() {
		return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE).append(col).append(row).append(cell)
			.build();
	}
}
