package ch.fendenix.tax.common.transfer.dto.convert;

import ch.fendenix.tax.common.transfer.dto.OptionItemsDTO;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Yes/no values: the input is {@code true} or {@code false} (as a checkbox sends it), the model value a
 * {@link Boolean}, the rendered text {@code label.boolean.true|false} translated.
 */
public class BooleanConverter extends AbstractConverter<Boolean> {

	private static final long serialVersionUID = 1L;

	private static final String ERROR_FORMAT = "error.format.choice";

	/**
	 * Creates the converter; the input length is not limited.
	 */
	public BooleanConverter() {
		// With Integer.MAX_VALUE the length check in getObject never rejects input.
		super(Integer.MAX_VALUE);
	}

	@Override
	protected Boolean parse(String input, @Nullable OptionItemsDTO options, ConverterContext ctx)
		throws ConvertException
	{
		// Case is ignored, so TRUE and False are accepted too; surrounding blanks are already
		// trimmed.
		if ("true".equalsIgnoreCase(input)) {
			return Boolean.TRUE;
		}
		if ("false".equalsIgnoreCase(input)) {
			return Boolean.FALSE;
		}
		// Shares its message key with ChoiceConverter.
		throw new ConvertException(ERROR_FORMAT, null);
	}

	@Override
	protected String render(Boolean value, @Nullable OptionItemsDTO options, ConverterContext ctx) {
		return ctx.translate(value.booleanValue() ? "label.boolean.true" : "label.boolean.false");
	}
}
