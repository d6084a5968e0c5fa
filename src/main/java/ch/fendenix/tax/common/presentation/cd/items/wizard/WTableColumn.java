/*
 * Adapts a wizard column definition to the table column interface; every getter reads from the
 * definition, and only the width is filtered.
 */
package ch.fendenix.tax.common.presentation.cd.items.wizard;

import ch.fendenix.tax.common.engine.wizarddisplay.DisplayItemUniqueID;
import ch.fendenix.tax.common.presentation.cd.items.ITableColumn;
import ch.fendenix.tax.common.transfer.dto.WizardDisplayInfoDTO;

import java.util.List;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Implementation of a {@link ITableColumn} for wizard tables.
 */
public class WTableColumn implements ITableColumn {

	private final WizardDisplayInfoDTO.ColDefItemDTO coldef;

	public WTableColumn(WizardDisplayInfoDTO.ColDefItemDTO coldef) {
		this.coldef = coldef;
	}

	@Override
	public @NonNull DisplayItemUniqueID getUID() {
		return coldef.getUniqueItemIdentifier();
	}

	@Override
	public @Nullable String getAlign() {
		return coldef.getAlign();
	}

	@Override
	public @Nullable String getHeaderKey() {
		return coldef.getHeader();
	}

	@Override
	public @Nullable List<WizardDisplayInfoDTO.LabelAddOnDTO> getHeaderAddOns() {
		return coldef.getHeaderAddOns();
	}

	@Override
	public @Nullable String getWidth() {
		// An undefined width becomes null, which the interface treats as a column sharing the
		// remaining width. Any other width text passes through unchanged, e.g. "120" for a
		// 120-pixel column.
		return coldef.isWidthUndefined() ? null : coldef.getWidth();
	}
}
