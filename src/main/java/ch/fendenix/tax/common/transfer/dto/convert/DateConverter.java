package ch.fendenix.tax.common.transfer.dto.convert;

import ch.fendenix.tax.common.transfer.dto.OptionItemsDTO;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Dates as {@code dd.MM.yyyy}; day and month may be typed with one digit. The model value is a {@link LocalDate}.
 */
public class DateConverter extends AbstractConverter<LocalDate> {

	private static final long serialVersionUID = 1L;

	private static final String ERROR_FORMAT = "error.format.date";
	/**
	 * The one-digit patterns also accept two digits, so 1.2.2020 and 01.02.2020 parse alike.
	 * STRICT rejects dates such as 31.02.2020, and under STRICT the year needs uuuu rather than
	 * yyyy.
	 */
	private static final DateTimeFormatter INPUT = DateTimeFormatter.ofPattern("d.M.uuuu")
		.withResolverStyle(ResolverStyle.STRICT);
	private static final DateTimeFormatter OUTPUT = DateTimeFormatter.ofPattern("dd.MM.uuuu");

	/**
	 * Creates the converter; input is at most 10 characters long.
	 */
	public DateConverter() {
		// 10 is the length of dd.MM.yyyy.
		super(10);
	}

	@Override
	protected LocalDate parse(String input, @Nullable OptionItemsDTO options, ConverterContext ctx)
		throws ConvertException
	{
		try {
			return LocalDate.parse(input, INPUT);
		} catch (DateTimeParseException e) {
			throw new ConvertException(ERROR_FORMAT, null);
		}
	}

	@Override
	protected String render(LocalDate value, @Nullable OptionItemsDTO options, ConverterContext ctx) {
		// Day and month always have two digits: 1.2.2020 is shown as 01.02.2020.
		return OUTPUT.format(value);
	}

	@Override
	public String getUserInputRegExpPattern() {
		// Accepts every prefix of a date while typing, e.g. "", "3." and "3.12.20".
		return "[0-9]{0,2}(\\.([0-9]{0,2}(\\.[0-9]{0,4})?)?)?";
	}
}
