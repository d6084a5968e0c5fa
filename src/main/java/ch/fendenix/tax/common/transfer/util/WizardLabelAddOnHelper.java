package ch.fendenix.tax.common.transfer.util;

import ch.fendenix.tax.common.transfer.dto.ModelItemDTO;
import ch.fendenix.tax.common.transfer.dto.WizardDisplayInfoDTO;
import ch.fendenix.tax.common.transfer.dto.convert.AbstractConverter;
import ch.fendenix.tax.common.transfer.dto.convert.AbstractConverter.ConverterContext;
import ch.fendenix.tax.common.transfer.dto.convert.BooleanConverter;
import ch.fendenix.tax.common.transfer.dto.convert.DateConverter;
import ch.fendenix.tax.common.transfer.dto.convert.NumberConverter;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Fills the placeholders ({@code {0}}, {@code {1}} ...) of label texts with the values of data-model items.
 */
public final class WizardLabelAddOnHelper {

	private WizardLabelAddOnHelper() {
	}

	/**
	 * @param addOns the add-ons of a label, in placeholder order; may be null
	 * @param ctx the context whose data model holds the values
	 * @return per add-on the rendered value of the item at its data-model key, "" when the model lacks it
	 */
	public static Object[] getReplacements(@Nullable List<WizardDisplayInfoDTO.LabelAddOnDTO> addOns,
		ConverterContext ctx)
	{
		// A null list gives an empty array rather than null.
		if (addOns == null) {
			return new Object[0];
		}
		Map<String, ModelItemDTO> dataModel = ctx.getDataModel();
		// Slot i fills placeholder {i}, so the add-on order must match the placeholder numbers.
		Object[] result = new Object[addOns.size()];
		for (int i = 0; i < result.length; i++) {
			// A missing data model and a missing key both give "", the same as a null value.
			ModelItemDTO item = dataModel != null ? dataModel.get(addOns.get(i).getDmk()) : null;
			result[i] = item != null ? render(item.getValue(), ctx) : "";
		}
		return result;
	}

	/**
	 * Renders a value with the converter of its class (numbers keep their decimals).
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static String render(@Nullable Object value, ConverterContext ctx) {
		AbstractConverter converter = null;
		if (value instanceof BigDecimal) {
			// The value's own scale sets the decimals, floored at 0: 12.50 keeps two, while 1E+3
			// (scale -3) gets none.
			converter = new NumberConverter(Math.max(0, ((BigDecimal) value).scale()), Integer.MAX_VALUE);
		} else if (value instanceof LocalDate) {
			converter = new DateConverter();
		} else if (value instanceof Boolean) {
			converter = new BooleanConverter();
		}
		if (converter != null) {
			return converter.getRenderedValue(value, true, null, ctx);
		}
		// Other classes fall back to toString.
		return value == null ? "" : value.toString();
	}
}
