/*
 * Exercises the text, number, date, boolean and choice converters against one context built from
 * nulls. Input is parsed by getObject and values are shown by getRenderedValue. Each rejection is
 * a ConvertException whose message is the resource key of the error. The regular expressions that
 * accept partial input while the user types are checked as well.
 */
package ch.fendenix.tax.common.transfer.dto.convert;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.fendenix.tax.common.transfer.dto.OptionItemDTO;
import ch.fendenix.tax.common.transfer.dto.OptionItemsDTO;
import ch.fendenix.tax.common.transfer.dto.convert.AbstractConverter.ConvertException;
import ch.fendenix.tax.common.transfer.dto.convert.AbstractConverter.ConverterContext;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.Test;

class ConvertersTest {

	/**
	 * No localization is available, so renderings that need a text fall back to the resource key,
	 * as the boolean check below shows.
	 */
	private static final ConverterContext CTX = new ConverterContext(null, null, null);

	/**
	 * Parses without options and expects the failure's message to equal the given key.
	 */
	private static void assertRejected(AbstractConverter<?> conv, String input, String key) {
		ConvertException e = assertThrows(ConvertException.class, () -> conv.getObject(input, null, CTX));
		assertEquals(key, e.getMessage());
	}

	@Test
	void emptyInputIsNullAndNullRendersEmpty() throws ConvertException {
		// Input of only spaces counts as empty after trimming and gives null, as does null input.
		assertNull(new TextConverter(10).getObject("  ", null, CTX));
		assertNull(new NumberConverter(2, 10).getObject(null, null, CTX));
		assertEquals("", new DateConverter().getRenderedValue(null, false, null, CTX));
	}

	@Test
	void textIsTrimmedAndLimited() throws ConvertException {
		TextConverter conv = new TextConverter(5);
		assertEquals("Meier", conv.getObject(" Meier ", null, CTX));
		// "Meierhans" has 9 characters against a limit of 5; the exception carries the limit so
		// the message can name it.
		ConvertException e = assertThrows(ConvertException.class, () -> conv.getObject("Meierhans", null, CTX));
		assertEquals("error.maxlength", e.getMessage());
		assertEquals(5, e.getMaxLength());
	}

	@Test
	void numbersParseWithOrWithoutApostrophesAndRenderSwissStyle() throws ConvertException {
		// Two decimals and a length of 8, where apostrophes are not counted: "12'345.67" has 9
		// characters but 7 digits plus the point make 8.
		NumberConverter conv = new NumberConverter(2, 8);
		// The parsed value takes the converter's scale: "1'234.5" becomes 1234.50.
		assertEquals(new BigDecimal("1234.50"), conv.getObject("1'234.5", null, CTX));
		assertEquals(new BigDecimal("-1234567.00"), conv.getObject("-1234567", null, CTX));
		// Rendering groups thousands with apostrophes and pads to the scale; a plain int is
		// accepted too.
		assertEquals("1'234'567.50", conv.getRenderedValue(new BigDecimal("1234567.5"), false, null, CTX));
		assertEquals("-999.00", conv.getRenderedValue(-999, false, null, CTX));
		assertEquals("85'000", new NumberConverter(0, 10).getRenderedValue(new BigDecimal("85000"), false, null, CTX));
		assertEquals(8, conv.calcLength("12'345.67"));
	}

	@Test
	void badNumbersAreRejected() {
		NumberConverter conv = new NumberConverter(2, 8);
		assertRejected(conv, "12a", "error.format.number");
		// Three decimals exceed the two allowed and are rejected, not rounded; with zero decimals
		// any fraction fails.
		assertRejected(conv, "1.234", "error.format.number");
		assertRejected(new NumberConverter(0, 8), "1.5", "error.format.number");
		// Nine digits exceed the length of 8.
		assertRejected(conv, "123456789", "error.maxlength");
	}

	@Test
	void numberTypingPatternAcceptsPartialInputOnly() {
		String pattern = new NumberConverter(2, 10).getUserInputRegExpPattern();
		// Every prefix a user may type must match, including empty input and a lone minus sign.
		for (String partial : new String[] { "", "-", "1'2", "12.", "12.3" }) {
			assertTrue(partial.matches(pattern), partial);
		}
		assertFalse("12.345".matches(pattern));
		assertFalse("1x".matches(pattern));
	}

	@Test
	void datesParseRenderAndReject() throws ConvertException {
		DateConverter conv = new DateConverter();
		// Day and month may omit leading zeros; an impossible day such as 31.02 or a two-digit
		// year is rejected.
		assertEquals(LocalDate.of(2024, 2, 1), conv.getObject("1.2.2024", null, CTX));
		assertEquals("01.02.2024", conv.getRenderedValue(LocalDate.of(2024, 2, 1), false, null, CTX));
		assertRejected(conv, "31.02.2024", "error.format.date");
		assertRejected(conv, "1.2.24", "error.format.date");
		String pattern = conv.getUserInputRegExpPattern();
		assertTrue("01.0".matches(pattern));
		assertFalse("01-02".matches(pattern));
	}

	@Test
	void booleansAndChoices() throws ConvertException {
		BooleanConverter bool = new BooleanConverter();
		assertEquals(Boolean.TRUE, bool.getObject("true", null, CTX));
		assertRejected(bool, "vielleicht", "error.format.choice");
		// without a localization helper the resource key is shown
		assertEquals("label.boolean.false", bool.getRenderedValue(Boolean.FALSE, true, null, CTX));

		OptionItemsDTO options = new OptionItemsDTO(List.of(new OptionItemDTO("1", "ledig", false),
			new OptionItemDTO("2", "verheiratet", false)));
		ChoiceConverter choice = new ChoiceConverter();
		// A choice may be typed as its key or its label, and either gives the key; rendering maps
		// the key back to the label.
		assertEquals("2", choice.getObject("2", options, CTX));
		assertEquals("2", choice.getObject("verheiratet", options, CTX));
		assertEquals("ledig", choice.getRenderedValue("1", false, options, CTX));
		// A key that no option has is rejected.
		ConvertException e = assertThrows(ConvertException.class, () -> choice.getObject("3", options, CTX));
		assertEquals("error.format.choice", e.getMessage());
	}
}
