package ch.fendenix.tax.common.integration.conf;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.TimeZone;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Settings of the application that do not depend on the user: the tax year, the data-model keys
 * the client writes into the model and the handling of tax files. Loaded once from
 * {@value #RESOURCE} on the class path.
 */
public final class ApplicationConfig {

	private static final Logger LOG = LoggerFactory.getLogger(ApplicationConfig.class);

	/**
	 * The time zone of the application.
	 */
	public static final TimeZone TIMEZONE = TimeZone.getTimeZone("Europe/Zurich");

	/**
	 * Name of the properties file on the class path.
	 */
	public static final String RESOURCE = "applicationConfig.properties";

	/**
	 * Assigned only after a successful load, so a failed load is retried on the next call.
	 */
	private static @Nullable ApplicationConfig instance;

	private final Properties properties;

	private ApplicationConfig(Properties properties) {
		this.properties = properties;
	}

	/**
	 * @return the configuration, loaded on first use
	 * @throws IllegalStateException if the properties file is missing or unreadable
	 */
	public static synchronized ApplicationConfig getInstance() {
		// The method is synchronized, so concurrent first calls read the file only once.
		if (instance == null) {
			Properties props = new Properties();
			try (InputStream in = ApplicationConfig.class.getClassLoader().getResourceAsStream(RESOURCE)) {
				// getResourceAsStream returns null instead of throwing when the resource is
				// absent.
				if (in == null) {
					throw new IllegalStateException("Missing " + RESOURCE + " on the class path");
				}
				props.load(in);
			} catch (IOException e) {
				// The unchecked wrapper leaves instance null, so callers see the failure again
				// rather than an empty configuration.
				throw new IllegalStateException("Could not read " + RESOURCE, e);
			}
			LOG.info("application configuration loaded from {}", RESOURCE);
			instance = new ApplicationConfig(props);
		}
		return instance;
	}

	/**
	 * @return the tax year
	 */
	public int getJahr() {
		// Surrounding spaces are ignored. A missing key throws NullPointerException and a
		// non-integer value throws NumberFormatException.
		return Integer.parseInt(properties.getProperty("jahr").trim());
	}

	/**
	 * @return true if an opened tax file is worked on as a temporary copy
	 */
	public boolean isTempTaxfileEnabled() {
		return getBoolean("tempTaxfile.enabled", false);
	}

	/**
	 * @return the data-model key that receives the user's language, null if none
	 */
	public @Nullable String getDmkUserLocale() {
		return properties.getProperty("dmkUserLocale");
	}

	/**
	 * @return the data-model key that receives the view mode, null if none
	 */
	public @Nullable String getDmkViewmodus() {
		return properties.getProperty("dmkViewmodus");
	}

	/**
	 * @param key the property key
	 * @param defaultValue the value when the key is absent
	 * @return the boolean value of the key
	 */
	public boolean getBoolean(String key, boolean defaultValue) {
		String value = properties.getProperty(key);
		// Only "true", in any case, gives true. A present value such as "yes" gives false, not the
		// default.
		return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
	}
}
