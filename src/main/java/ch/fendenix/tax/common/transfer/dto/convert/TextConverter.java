package ch.fendenix.tax.common.transfer.dto.convert;

import ch.fendenix.tax.common.transfer.dto.OptionItemsDTO;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Free text; the model value is the trimmed input.
 */
public class TextConverter extends AbstractConverter<String> {

	private static final long serialVersionUID = 1L;

	/**
	 * @param maxLength the maximum number of characters
	 */
	public TextConverter(int maxLength) {
		super(maxLength);
	}

	@Override
	protected String parse(String input, @Nullable OptionItemsDTO options, ConverterContext ctx) {
		// The input is already trimmed and length-checked by getObject. Blank input gives null,
		// never an empty string.
		return input;
	}
}
