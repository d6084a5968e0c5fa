package ch.fendenix.tax.common.transfer.dto.convert;

import ch.fendenix.tax.common.transfer.dto.OptionItemDTO;
import ch.fendenix.tax.common.transfer.dto.OptionItemsDTO;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A value out of the item's options. The input is an option value (or the shown text of an option), the model value
 * the option value, the rendered text the option's (translated) text.
 */
public class ChoiceConverter extends AbstractConverter<Object> {

	private static final long serialVersionUID = 1L;

	private static final String ERROR_FORMAT = "error.format.choice";

	/**
	 * Creates the converter; the input length is not limited.
	 */
	public ChoiceConverter() {
		super(Integer.MAX_VALUE);
	}

	@Override
	protected Object parse(String input, @Nullable OptionItemsDTO options, ConverterContext ctx)
		throws ConvertException
	{
		if (options == null) {
			// Without options any input is accepted and kept as the string itself.
			return input;
		}
		// Values are matched before texts. If one option's text equals another option's value, the
		// input selects the option with that value.
		for (OptionItemDTO option : options.getOptionItems("").values()) {
			if (input.equals(String.valueOf(option.getValue()))) {
				return option.getValue();
			}
		}
		for (OptionItemDTO option : options.getOptionItems("").values()) {
			if (input.equals(text(option, ctx))) {
				return option.getValue();
			}
		}
		throw new ConvertException(ERROR_FORMAT, null);
	}

	@Override
	protected String render(Object value, @Nullable OptionItemsDTO options, ConverterContext ctx) {
		if (options != null) {
			for (OptionItemDTO option : options.getOptionItems("").values()) {
				// Compared as strings, so a model value "1" renders as the option whose value is
				// the number 1.
				if (String.valueOf(option.getValue()).equals(value.toString())) {
					return text(option, ctx);
				}
			}
		}
		return value.toString();
	}

	private static String text(OptionItemDTO option, ConverterContext ctx) {
		// A null text becomes "null".
		String text = String.valueOf(option.getText());
		return option.isResourceKey() ? ctx.translate(text) : text;
	}
}
