package ch.fendenix.tax.common.presentation.cd.items;

import ch.fendenix.tax.common.engine.wizarddisplay.DisplayItemUniqueID;
import ch.fendenix.tax.common.transfer.dto.WizardDisplayInfoDTO;

import java.util.List;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A column definition of a table.
 */
public interface ITableColumn {

	/**
	 * Id of the column item; never null.
	 */
	@NonNull DisplayItemUniqueID getUID();

	/**
	 * @return "left", "center" or "right" (anything else is left)
	 */
	@Nullable String getAlign();

	/**
	 * @return the resource key of the header text, or null for no header text
	 */
	@Nullable String getHeaderKey();

	/**
	 * @return the values that replace the placeholders of the header text, or null
	 */
	@Nullable List<WizardDisplayInfoDTO.LabelAddOnDTO> getHeaderAddOns();

	/**
	 * @return the width in pixels; null, "" or "*" for a column that shares the remaining width
	 */
	@Nullable String getWidth();
}
