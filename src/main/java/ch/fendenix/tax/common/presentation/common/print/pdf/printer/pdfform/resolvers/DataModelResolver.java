package ch.fendenix.tax.common.presentation.common.print.pdf.printer.pdfform.resolvers;

import ch.fendenix.tax.common.engine.LogicModelItem;
import ch.fendenix.tax.common.engine.util.EngineUtil;
import ch.fendenix.tax.common.presentation.common.print.pdf.printer.pdfform.PdfPrinterInput;
import ch.fendenix.tax.common.transfer.dto.ModelItemDTO;
import ch.fendenix.tax.common.transfer.dto.convert.AbstractConverter;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * The fallback of the chain: the field name is a data-model key, the field gets the item's value
 * as the converter of its logic model item renders it ("" when absent).
 */
public class DataModelResolver implements Resolver {

	/**
	 * How values are written.
	 */
	public enum Localization {
		/** As shown on screen: numbers and dates formatted, options as their translated text. */
		LOCALIZED_TEXT
	}

	/**
	 * @param localization how values are written; {@link Localization#LOCALIZED_TEXT} is the only way
	 */
	public DataModelResolver(Localization localization) {
		// one way of writing values only
	}

	@Override
	public boolean accepts(String fieldName) {
		// Accepts every name, so it ends the chain; resolvers placed after it are never asked.
		return true;
	}

	@Override
	public String resolve(String fieldName, PdfPrinterInput input) {
		return render(fieldName, input);
	}

	/**
	 * @param input the data to print
	 * @param dmk a data-model key
	 * @return the value under the key, null when absent
	 */
	static @Nullable Object value(PdfPrinterInput input, String dmk) {
		ModelItemDTO item = input.getDataModel().get(dmk);
		return item == null ? null : item.getValue();
	}

	/**
	 * @param dmk a data-model key, table cells with their row index
	 * @param input the data to print
	 * @return the value as its converter renders it, "" when absent
	 */
	@SuppressWarnings("unchecked")
	static String render(String dmk, PdfPrinterInput input) {
		Object value = value(input, dmk);
		if (value == null) {
			return "";
		}
		// The logic model is looked up by the key with its table indices removed, while the
		// converter context still gets the full key.
		LogicModelItem item = input.getLogicModel().get(EngineUtil.removeTableIndices(dmk));
		AbstractConverter<Object> converter = item == null ? null : (AbstractConverter<Object>) item.getConverter();
		if (converter == null) {
			// Without a logic item or converter, the raw value is printed via toString.
			return String.valueOf(value);
		}
		return converter.getRenderedValue(value, true, item.getOptionItems(),
				new AbstractConverter.ConverterContext(input.getLocalizationHelper(), input.getDataModel(), dmk));
	}
}
