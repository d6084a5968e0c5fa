package ch.fendenix.tax.common.presentation.cd;

import ch.fendenix.tax.common.presentation.cd.util.ResourceBundleCDManager;

import javax.enterprise.inject.spi.CDI;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.eclipse.swt.widgets.Control;

/**
 * Use this class to get translations for the current locale.
 */
public final class Messages {

	private Messages() {// not instanceable
	}

	/**
	 * Use this to get a translation.
	 *
	 * @param key  The key in the ResourceBundle
	 * @param args arguments for the ResourceBundle text
	 * @return The translated text
	 */
	public static String translate(@NonNull String key, @Nullable Object... args) {
		// The locale is read from the controller on every call, so a locale change applies to
		// later translations without reloading.
		return getCDBundleMgr().translate(key, TaxmeController.getInstance().getLocale(), args);
	}

	/**
	 * Use this to get a configurable translation.
	 *
	 * @param key  The key in the ResourceBundle
	 * @param args arguments for the ResourceBundle text
	 * @return The translated text
	 */
	public static String configurableTranslate(@NonNull String key, @Nullable Object... args) {
		return getCDBundleMgr().configurableTranslate(key, TaxmeController.getInstance().getLocale(), args);
	}

	/**
	 * Use this to get a configurable translation for the given control.
	 *
	 * @param key     The key in the ResourceBundle
	 * @param control the control the translation is meant for
	 * @param args    arguments for the ResourceBundle text
	 * @return The translated text
	 */
	public static String configurableTranslate(@NonNull String key, @NonNull Control control, @Nullable Object... args) {
		return getCDBundleMgr().configurableTranslate(key, TaxmeController.getInstance().getLocale(), control, args);
	}

	/**
	 * Use this to set a ResourceBundle text. The text is set on the current Locale context.
	 * Change locale before you set the text
	 *
	 * @param key   The key in the ResourceBundle
	 * @param value the string to set
	 */
	public static void setString(@NonNull String key, @NonNull String value) {
		getCDBundleMgr().setString(key, TaxmeController.getInstance().getLocale(), value);
	}

	/**
	 * Use this to remove a ResourceBundle text. The text is removed from the current Locale context.
	 * Change locale before you remove the text
	 *
	 * @param key The key in the ResourceBundle
	 */
	public static void removeString(@NonNull String key) {
		getCDBundleMgr().removeString(key, TaxmeController.getInstance().getLocale());
	}

	/**
	 * Use this to reload the ResourceBundle
	 */
	public static void reload() {
		getCDBundleMgr().reload();
	}

	/**
	 * The manager is looked up through CDI on each call rather than cached, so every call needs an
	 * active CDI container and sees its current bean.
	 */
	private static ResourceBundleCDManager getCDBundleMgr() {
		return CDI.current().select(ResourceBundleCDManager.class).get();
	}
}
