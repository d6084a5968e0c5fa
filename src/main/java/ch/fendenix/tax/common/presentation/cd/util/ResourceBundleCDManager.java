package ch.fendenix.tax.common.presentation.cd.util;

import ch.fendenix.lib.update.IOUtils;
import ch.fendenix.tax.common.presentation.cd.TaxmeConfig;
import ch.fendenix.tax.common.presentation.cd.TaxmeController;
import ch.fendenix.tax.common.presentation.cd.resourcetools.TranslationManager;
import ch.fendenix.tax.common.transfer.dto.ResourceBundleManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import javax.enterprise.context.ApplicationScoped;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.eclipse.swt.widgets.Control;

@ApplicationScoped
public class ResourceBundleCDManager extends ResourceBundleManager {

	/**
	 * Cached per key and guarded by synchronizing on the map itself; reload() clears it.
	 */
	private static final Map<String, ResourceBundle> BUNDLES = new HashMap<String, ResourceBundle>();
	/**
	 * Read once when the class loads; later config changes have no effect.
	 */
	private static final boolean TOOLS_ENABLED = TaxmeConfig.getBoolean("ToolsEnabled");

	/**
	 * Retrieve a localized text string from the resource bundle.
	 *
	 * @param key The resource key.
	 * @param locale The locale to use.
	 * @return The localized text with &amp;nbsp; replaced by spaces.
	 */
	@Override
	protected @NonNull String getString(@NonNull String key, @NonNull Locale locale) {

		String translated = super.getString(key, locale);
		/*
		 * For resource keys with &nbsp; replace the &nbsp; with a normal space.
		 */
		if (translated.contains("&nbsp;")) {
			// replaceAll takes a regex, but "&nbsp;" contains no special characters, so it is
			// replaced literally.
			translated = translated.replaceAll("&nbsp;", " ");
		}
		return translated;
	}

	/**
	 * Translates the given message and checks whether the translation tools are
	 * enabled. If so the message key is registered with the translation manager.
	 */
	public String configurableTranslate(@NonNull String key, @NonNull Locale locale, @Nullable Object... replacementArguments) {
		if (key == null) { throw new NullPointerException("Message key cannot be null."); }
		if (locale == null) { throw new NullPointerException("Locale cannot be null."); }

		if (TOOLS_ENABLED) {
			TranslationManager.getInstance().getTranslationMap().add(key);
		}
		return this.translate(key, locale, replacementArguments);
	}

	/**
	 * Translates the given message and checks whether the translation tools are
	 * enabled. If so the control is registered with the translation manager for
	 * the given key.
	 */
	public String configurableTranslate(
		@NonNull String key,
		@NonNull Locale locale,
		@NonNull Control control,
		@Nullable Object... replacementArguments)
	{
		if (key == null) { throw new NullPointerException("Message key cannot be null."); }
		if (locale == null) { throw new NullPointerException("Locale cannot be null."); }
		if (control == null) { throw new NullPointerException("Control cannot be null."); }

		if (TOOLS_ENABLED) {
			TranslationManager.getInstance().registerControl(control, key);
		}

		return this.translate(key, locale, replacementArguments);
	}

	/**
	 * Ändert oder setzt einen Locale String im TaxmeResources Bundle
	 *
	 * @param key
	 *            the key to change or set
	 * @param locale
	 *            the locale to change or set
	 * @param value
	 *            the new or changed value
	 */
	public void setString(@NonNull String key, @NonNull Locale locale, @NonNull String value) {

		if (key == null) { throw new NullPointerException("Resource key cannot be null."); }
		if (locale == null) { throw new NullPointerException("Locale key cannot be null."); }
		if (value == null) { throw new NullPointerException("Text value cannot be null."); }

		// Writes go to the plain language bundle, not to the image-variant bundle that
		// getResourceBundle may read.
		String lang = locale.getLanguage();
		String path = TaxmeConfig.getResourceBundlePath(lang);
		Properties properties = new Properties();
		InputStream in = null;
		OutputStream out = null;

		try {
			in = new BufferedInputStream(new FileInputStream(path));
			properties.load(in);
			// The whole file is rewritten by store(), which drops existing comments and original
			// ordering.
			properties.setProperty(key, value);
			out = new BufferedOutputStream(new FileOutputStream(path));
			properties.store(out, null);
			// Clears the cache so the next lookup reads the changed file.
			reload();
		} catch (IOException e) {
			throw new RuntimeException("can't load resource bundle: " + path);
		} finally {
			IOUtils.closeQuietly(in);
			IOUtils.closeQuietly(out);
		}
	}

	/**
	 * Löscht einen Locale String im TaxmeResources Bundle
	 *
	 * @param key
	 *            the key to remove
	 * @param locale
	 *            the locale of the bundle to remove the key from
	 */
	public void removeString(String key, Locale locale) {

		String lang = locale.getLanguage();
		String path = TaxmeConfig.getResourceBundlePath(lang);
		Properties properties = new Properties();
		InputStream in = null;
		OutputStream out = null;

		try {
			in = new BufferedInputStream(new FileInputStream(path));
			properties.load(in);
			// Removing a missing key leaves the file content unchanged, though it is still
			// rewritten.
			properties.remove(key);
			out = new BufferedOutputStream(new FileOutputStream(path));
			properties.store(out, null);
			reload();
		} catch (IOException e) {
			throw new RuntimeException("can't load resource bundle: " + path);
		} finally {
			IOUtils.closeQuietly(in);
			IOUtils.closeQuietly(out);
		}
	}

	@Override
	protected @NonNull ResourceBundle getResourceBundle(@NonNull Locale locale) {
		String path = null;
		BufferedInputStream inputStream = null;

		synchronized (BUNDLES) {
			try {
				String lang = locale.getLanguage();
				String key = lang;

				if (TaxmeController.getInstance().getTmoCdSession() != null) {
					String imageVariant = TaxmeController.getInstance().getTmoCdSession().getImageVariant();
					if (imageVariant != null && !imageVariant.isEmpty()) {
						// With a session image variant the cache key and file become variant_lang,
						// e.g. "x_de".
						key = imageVariant + '_' + locale.getLanguage();
					}
				}

				ResourceBundle bundle = BUNDLES.get(key);
				if (bundle == null) {
					// Built only on a cache miss; path stays null otherwise, so the error message
					// can show null.
					path = TaxmeConfig.getResourceBundlePath(key);
					inputStream = new BufferedInputStream(new FileInputStream(path));
					bundle = new PropertyResourceBundle(inputStream);
					BUNDLES.put(key, bundle);
				}
				return bundle;
			} catch (IOException e) {
				// Any read failure is rethrown unchecked, and nothing is cached for that key.
				throw new RuntimeException("can't load resource bundle: " + path);
			} finally {
				org.apache.commons.io.IOUtils.closeQuietly(inputStream);
			}
		}
	}

	public void reload() {

		synchronized (BUNDLES) {
			BUNDLES.clear();
		}
	}

}
