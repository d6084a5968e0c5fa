package ch.fendenix.tax.common.presentation.cd.util;

import ch.fendenix.tax.common.presentation.cd.TaxmeController;
import ch.fendenix.tax.common.transfer.dto.ExpertDisplayInfoDTO;
import ch.fendenix.tax.common.transfer.dto.OptionItemsDTO;
import ch.fendenix.tax.common.transfer.dto.WizardDisplayInfoDTO;
import ch.fendenix.tax.common.transfer.dto.convert.AbstractConverter;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Makes use of converters to render values for display.
 */
public class OutputRenderer {

	/**
	 * Renders the given item as a string.
	 *
	 * @param item The item value to render.
	 * @return The rendered value.
	 */
	public @Nullable String render(WizardDisplayInfoDTO.ItemItemDTO item) {
		// A null item or null value renders as an empty string, not null.
		if (item == null || item.getValue() == null) {
			return "";
		} else {
			return render(
				item.getRendererAndInputValidator(),
				item.getDataModelKey(),
				item.getValue(),
				item.getReadonly(),
				item.getOptionItems());
		}
	}

	/**
	 * Renders the given DTO as a string.
	 *
	 * @param item The item value to render.
	 * @return The rendered value.
	 */
	public @Nullable String render(ExpertDisplayInfoDTO.ValueItemDTO item) {
		if (item == null) {
			return "";
		}

		// A missing model item is treated as a null value and is still passed on to the converter.
		Object value = item.getModelItem() != null ? item.getModelItem().getValue() : null;
		return render(
			item.getRendererAndInputValidator(),
			item.getDataModelKey(),
			value,
			item.isReadonly(),
			item.getOptionItems());
	}

	/**
	 * Renders the given DTO as a string.
	 *
	 * @param col The column the cell belongs to.
	 * @param item The item value to render.
	 * @return The rendered value.
	 */
	public @Nullable String render(
		ExpertDisplayInfoDTO.TableDTO.ColumnDTO col,
		ExpertDisplayInfoDTO.TableDTO.ValueCellDTO item)
	{
		if (item == null) {
			return "";
		}

		Object value = item.getModelItem() != null ? item.getModelItem().getValue() : null;
		// Renderer and read-only flag come from the column, while key and options come from the
		// cell.
		return render(
			col.getRendererAndInputValidator(),
			item.getDataModelKey(),
			value,
			col.isReadonly(),
			item.getOptionItems());
	}

	/**
	 * Renders the given value into a human-readable, localized form.
	 *
	 * @param converter The renderer to use. May be <code>null</code>.
	 * @param dmk The dmk for which to render.
	 * @param value The data to render.
	 * @param readonly The read-only flag (informs the renderer if a custom input widget is read-only).
	 * @param optionItems The options menu items, or <code>null</code> if there aren't any.
	 * @return The rendered value.
	 */
	private @Nullable String render(
		@Nullable AbstractConverter<?> converter,
		@Nullable String dmk,
		@Nullable Object value,
		boolean readonly,
		@Nullable OptionItemsDTO optionItems)
	{
		String result = "";
		if (converter != null) {
			TaxmeController ctrl = TaxmeController.getInstance();
			AbstractConverter.ConverterContext ctx = new AbstractConverter.ConverterContext(
				ctrl.getLocalizationHelper(),
				ctrl.getTmoCdSession().getDataModel(),
				dmk);
			// The raw cast lets the value be passed as Object despite the converter's wildcard
			// type.
			result = ((AbstractConverter) converter).getRenderedValue(value, readonly, optionItems, ctx);
		} else if (value != null) {
			// Without a converter, a null value yields "" and anything else its toString().
			result = value.toString();
		}
		return result;
	}
}
