package ch.fendenix.tax.common.transfer.dto;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the resource text managers: looks texts up in the bundle of a locale and fills in arguments. A subclass
 * provides the bundles. Kept proxyable for CDI (no final methods, no-argument constructor).
 */
public abstract class ResourceBundleManager {

	private static final Logger LOG = LoggerFactory.getLogger(ResourceBundleManager.class);

	/**
	 * @param locale the locale whose texts are wanted
	 * @return the bundle of the locale
	 */
	protected abstract @NonNull ResourceBundle getResourceBundle(@NonNull Locale locale);

	/**
	 * @param key the resource key
	 * @param locale the locale
	 * @return the text of the key, or {@code {key}} when the bundle lacks the key (never null)
	 */
	protected @NonNull String getString(@NonNull String key, @NonNull Locale locale) {
		ResourceBundle bundle = getResourceBundle(locale);
		// Checked first because ResourceBundle.getString throws MissingResourceException for an
		// absent key; here a missing key only logs a warning.
		if (bundle.containsKey(key)) {
			return bundle.getString(key);
		}
		LOG.warn("Missing resource key '{}' for locale {}", key, locale);
		// translate recognises this exact form and returns it unformatted.
		return '{' + key + '}';
	}

	/**
	 * Translates a key. When arguments are given and the text holds a placeholder ({@code {0}} ...), the text is a
	 * {@link MessageFormat} pattern (an apostrophe is then written {@code ''}); otherwise it is returned as it is.
	 *
	 * @param key the resource key
	 * @param locale the locale
	 * @param args the arguments for the placeholders, may be null
	 * @return the translated text, {@code {key}} for a missing key
	 */
	public @NonNull String translate(@NonNull String key, @NonNull Locale locale, @Nullable Object... args) {
		String text = getString(key, locale);
		// No formatting without arguments or without a brace, so such texts keep single
		// apostrophes; the {key} fallback is skipped as well, since MessageFormat would take {key}
		// for a placeholder and reject it.
		if (args == null || args.length == 0 || text.indexOf('{') < 0 || text.equals('{' + key + '}')) {
			return text;
		}
		return new MessageFormat(text, locale).format(args);
	}
}
