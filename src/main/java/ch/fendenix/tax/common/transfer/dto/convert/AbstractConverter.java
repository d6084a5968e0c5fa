package ch.fendenix.tax.common.transfer.dto.convert;

import ch.fendenix.tax.common.transfer.dto.LocalizationHelper;
import ch.fendenix.tax.common.transfer.dto.ModelItemDTO;
import ch.fendenix.tax.common.transfer.dto.OptionItemsDTO;

import java.io.Serializable;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Converts between user input text and model values of one type: parses input, renders values and limits typing.
 *
 * @param <T> the class of the model values
 */
public abstract class AbstractConverter<T> implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Resource key of the message for input longer than the maximum length. */
	protected static final String ERROR_MAXLENGTH = "error.maxlength";

	private final int maxLength;

	/**
	 * @param maxLength the maximum input length, as counted by {@link #calcLength(String)}
	 */
	protected AbstractConverter(int maxLength) {
		this.maxLength = maxLength;
	}

	/**
	 * Parses user input. Null and blank input give null; input longer than the maximum length is rejected with
	 * {@code error.maxlength} and the maximum length as argument.
	 *
	 * @param input the text entered by the user
	 * @param options the options of a choice item, else null
	 * @param ctx the context of the item
	 * @return the model value, null for no input
	 * @throws ConvertException when the input is not valid; its message is the resource key of the error text
	 */
	public @Nullable T getObject(@Nullable String input, @Nullable OptionItemsDTO options, ConverterContext ctx)
		throws ConvertException
	{
		// Null counts as empty, and the text is trimmed first, so surrounding blanks neither count
		// towards the length nor reach parse.
		String text = input == null ? "" : input.trim();
		if (text.isEmpty()) {
			return null;
		}
		// The length is checked before parsing, so every subclass gets the same length error.
		// calcLength lets a subclass leave out characters such as separators.
		if (calcLength(text) > maxLength) {
			// The maximum goes along as argument {0} of the message text.
			throw new ConvertException(ERROR_MAXLENGTH, Integer.valueOf(maxLength));
		}
		return parse(text, options, ctx);
	}

	/**
	 * Parses non-blank, trimmed input that is not too long.
	 *
	 * @param input the input
	 * @param options the options of a choice item, else null
	 * @param ctx the context of the item
	 * @return the model value
	 * @throws ConvertException when the input is not valid
	 */
	protected abstract T parse(String input, @Nullable OptionItemsDTO options, ConverterContext ctx)
		throws ConvertException;

	/**
	 * @param value the model value, may be null
	 * @param readonly whether the value is shown in a read-only widget
	 * @param options the options of a choice item, else null
	 * @param ctx the context of the item
	 * @return the text shown for the value, "" for null
	 */
	public String getRenderedValue(@Nullable T value, boolean readonly, @Nullable OptionItemsDTO options,
		ConverterContext ctx)
	{
		if (value == null) {
			return "";
		}
		try {
			// The value's class is not checked here. With erased generics, a subclass's render
			// gets the value through a cast, so a value of another class held for this item fails
			// with ClassCastException.
			return render(value, options, ctx);
		} catch (ClassCastException e) {
			// a rejected input stays in the display item as the typed text, so the user can correct it
			return value.toString();
		}
	}

	/**
	 * @param value the non-null model value
	 * @param options the options of a choice item, else null
	 * @param ctx the context of the item
	 * @return the text shown for the value
	 */
	protected String render(T value, @Nullable OptionItemsDTO options, ConverterContext ctx) {
		return value.toString();
	}

	/**
	 * @return a regular expression that every prefix of valid input matches (checked while typing), or null for any
	 *         input
	 */
	public @Nullable String getUserInputRegExpPattern() {
		// Null leaves typing unrestricted. Subclasses return a pattern that also accepts
		// incomplete input such as an empty string.
		return null;
	}

	/**
	 * @param input the input text
	 * @return the length of the text as counted against {@link #getMaxLength()}
	 */
	public int calcLength(String input) {
		// Counts UTF-16 chars, so a character outside the Basic Multilingual Plane counts as two.
		return input.length();
	}

	/**
	 * @return the maximum input length
	 */
	public int getMaxLength() {
		return maxLength;
	}

	/**
	 * Input that cannot be converted. The message is the resource key of the error text.
	 */
	public static class ConvertException extends Exception {

		private static final long serialVersionUID = 1L;

		/**
		 * Holds any argument {0} of the text, not only a length; it is null for messages without
		 * an argument.
		 */
		private final @Nullable Object maxLength;

		/**
		 * @param messageKey the resource key of the error text
		 * @param maxLength the argument {@code {0}} of the text (the maximum length for length errors), may be null
		 */
		public ConvertException(String messageKey, @Nullable Object maxLength) {
			super(messageKey);
			this.maxLength = maxLength;
		}

		/**
		 * @return the argument {@code {0}} of the error text, may be null
		 */
		public @Nullable Object getMaxLength() {
			return maxLength;
		}
	}

	/**
	 * What a converter may need besides the value: the translations, the data model and the item's key.
	 */
	public static class ConverterContext {

		private final @Nullable LocalizationHelper localizationHelper;
		private final @Nullable Map<String, ModelItemDTO> dataModel;
		private final @Nullable String dataModelKey;

		/**
		 * @param localizationHelper translates resource keys, may be null
		 * @param dataModel the data model, may be null
		 * @param dataModelKey the key of the converted item (or its table), may be null
		 */
		public ConverterContext(@Nullable LocalizationHelper localizationHelper,
			@Nullable Map<String, ModelItemDTO> dataModel, @Nullable String dataModelKey)
		{
			this.localizationHelper = localizationHelper;
			this.dataModel = dataModel;
			this.dataModelKey = dataModelKey;
		}

		/**
		 * @return the localization helper, may be null
		 */
		public @Nullable LocalizationHelper getLocalizationHelper() {
			return localizationHelper;
		}

		/**
		 * @return the data model, may be null
		 */
		public @Nullable Map<String, ModelItemDTO> getDataModel() {
			return dataModel;
		}

		/**
		 * @param key a resource key
		 * @return its translation, or the key itself without a localization helper
		 */
		String translate(String key) {
			// Without a helper the key itself is shown, e.g. label.boolean.true.
			return localizationHelper != null ? localizationHelper.translate(key) : key;
		}
	}
}
