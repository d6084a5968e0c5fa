package ch.fendenix.tax.common.transfer.dto.convert;

import ch.fendenix.tax.common.transfer.dto.OptionItemsDTO;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.regex.Pattern;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Numbers with a fixed number of decimals, rendered Swiss style ({@code 1'234.50}) and parsed with or without the
 * apostrophes. The model value is a {@link BigDecimal} with the converter's scale. Apostrophes do not count towards
 * the maximum length.
 */
public class NumberConverter extends AbstractConverter<Number> {

	private static final long serialVersionUID = 1L;

	private static final String ERROR_FORMAT = "error.format.number";

	private final int decimals;
	private final Pattern inputPattern;

	/**
	 * @param decimals the number of decimals (0 for integers)
	 * @param maxLength the maximum number of characters without apostrophes
	 */
	public NumberConverter(int decimals, int maxLength) {
		super(maxLength);
		this.decimals = decimals;
		// With 2 decimals this accepts 12, 12., 12.5 and .5, and rejects 1.234 and a lone minus
		// sign.
		this.inputPattern = Pattern.compile(decimals > 0 ? "-?([0-9]+\\.?[0-9]{0," + decimals + "}|\\.[0-9]{1," + decimals + "})"
			: "-?[0-9]+");
	}

	@Override
	protected BigDecimal parse(String input, @Nullable OptionItemsDTO options, ConverterContext ctx)
		throws ConvertException
	{
		// Apostrophes are dropped wherever they stand: 1'2'34 parses as 1234.
		String plain = input.replace("'", "");
		if (!inputPattern.matcher(plain).matches()) {
			throw new ConvertException(ERROR_FORMAT, null);
		}
		// Raising the scale needs no rounding, because the pattern allows at most decimals digits
		// after the point: 12.5 becomes 12.50.
		return new BigDecimal(plain).setScale(decimals);
	}

	@Override
	public @Nullable BigDecimal getObject(@Nullable String input, @Nullable OptionItemsDTO options,
		ConverterContext ctx) throws ConvertException
	{
		// Narrows the return type; the cast holds because parse always returns a BigDecimal.
		return (BigDecimal) super.getObject(input, options, ctx);
	}

	@Override
	protected String render(Number value, @Nullable OptionItemsDTO options, ConverterContext ctx) {
		BigDecimal number = value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
		// Rounds half up (2.345 becomes 2.35 with 2 decimals) and drops the sign, so the grouping
		// sees digits only.
		String plain = number.setScale(decimals, RoundingMode.HALF_UP).abs().toPlainString();
		int point = plain.indexOf('.');
		String integer = point < 0 ? plain : plain.substring(0, point);
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < integer.length(); i++) {
			// An apostrophe goes before each digit that is followed by a multiple of three digits:
			// 1234567 becomes 1'234'567.
			if (i > 0 && (integer.length() - i) % 3 == 0) {
				result.append('\'');
			}
			result.append(integer.charAt(i));
		}
		if (point >= 0) {
			result.append(plain.substring(point));
		}
		return number.signum() < 0 ? "-" + result : result.toString();
	}

	@Override
	public String getUserInputRegExpPattern() {
		// Allows apostrophes anywhere before the point and an empty integer part, so "-" and ".5"
		// pass while typing.
		return decimals > 0 ? "-?[0-9']*(\\.[0-9]{0," + decimals + "})?" : "-?[0-9']*";
	}

	@Override
	public int calcLength(String input) {
		// 1'234'567 counts as 7.
		return input.replace("'", "").length();
	}
}
