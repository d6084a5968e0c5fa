/*
 * Adapts an expert form's column transfer object to the table column interface. Id, alignment,
 * header key and header add-ons come straight from the object, and the width is the zoom-scaled
 * width it computes, turned into text.
 */
package ch.fendenix.tax.common.presentation.cd.items.expert;

import ch.fendenix.tax.common.engine.wizarddisplay.DisplayItemUniqueID;
import ch.fendenix.tax.common.presentation.cd.items.ITableColumn;
import ch.fendenix.tax.common.transfer.dto.ExpertDisplayInfoDTO;
import ch.fendenix.tax.common.transfer.dto.WizardDisplayInfoDTO;

import java.util.List;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Implementation of a {@link ITableColumn} for expert tables; the width is the column width of the
 * form scaled by the zoom.
 */
public class ETableColumn implements ITableColumn {

	private final ExpertDisplayInfoDTO.TableDTO.ColumnDTO col;

	/**
	 * Zoom factor of the form, fixed at construction and passed on every getWidth call.
	 */
	private final float zoom;

	public ETableColumn(ExpertDisplayInfoDTO.TableDTO.ColumnDTO col, float zoom) {
		this.col = col;
		this.zoom = zoom;
	}

	@Override
	public @NonNull DisplayItemUniqueID getUID() {
		return col.getUniqueItemIdentifier();
	}

	@Override
	public @Nullable String getAlign() {
		return col.getAlignmentString();
	}

	@Override
	public @Nullable String getHeaderKey() {
		return col.getTitle();
	}

	@Override
	public @Nullable List<WizardDisplayInfoDTO.LabelAddOnDTO> getHeaderAddOns() {
		return col.getTitleAddOns();
	}

	@Override
	public @Nullable String getWidth() {
		// String.valueOf never returns null, so an expert column never gets the null width that
		// marks a column sharing the remaining width.
		return String.valueOf(col.getWidth(zoom));
	}
}
