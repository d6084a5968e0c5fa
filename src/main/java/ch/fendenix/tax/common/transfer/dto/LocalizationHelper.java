package ch.fendenix.tax.common.transfer.dto;

import java.util.Locale;

import javax.enterprise.inject.spi.CDI;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Translates resource keys into the texts of one locale, through the CDI bean {@link ResourceBundleManager}.
 */
public final class LocalizationHelper {

	private final Locale locale;

	private LocalizationHelper(Locale locale) {
		this.locale = locale;
	}

	/**
	 * @param locale the locale to translate into
	 * @return a helper for the locale
	 */
	public static LocalizationHelper newInstance(@NonNull Locale locale) {
		return new LocalizationHelper(locale);
	}

	/**
	 * @return the locale this helper translates into
	 */
	public Locale getLocale() {
		return locale;
	}

	/**
	 * @param key the resource key
	 * @param args the arguments of the text's placeholders, may be null
	 * @return the translated text, {@code {key}} for a missing key
	 * @throws LocalizationHelperException when the texts cannot be read (no CDI container, unreadable bundle)
	 */
	public String translate(@NonNull String key, @Nullable Object... args) {
		try {
			// The bean is looked up on each call rather than held, so a helper can be built
			// without a running CDI container and fails only when it translates.
			return CDI.current().select(ResourceBundleManager.class).get().translate(key, locale, args);
		} catch (RuntimeException e) {
			throw new LocalizationHelperException("Cannot translate '" + key + "' for " + locale, e);
		}
	}

	/**
	 * Unchecked failure to translate a text.
	 */
	public static class LocalizationHelperException extends RuntimeException {

		private static final long serialVersionUID = 1L;

		/**
		 * @param message the description of the failure
		 * @param cause the underlying failure
		 */
		public LocalizationHelperException(String message, Throwable cause) {
			super(message, cause);
		}
	}
}
