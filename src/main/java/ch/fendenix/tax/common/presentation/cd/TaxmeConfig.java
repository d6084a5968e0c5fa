/*
 * Central static configuration for the application, shared by every caller through static state.
 * load reads the application properties, then init picks a user configuration file, creates it if
 * missing, and loads it with the application properties as fallback defaults, so load must run
 * before any getter that reads config. Directory getters, the import configuration, table sort
 * maps and version data are each computed on first use and cached. store writes the user
 * properties, the GUI edits and the per-mode table sort maps back to disk. check verifies that
 * load and setDataResource have run and that at least one mode is enabled.
 */
package ch.fendenix.tax.common.presentation.cd;

import ch.fendenix.lib.update.VersionUtil;
import ch.fendenix.lib.update.exception.ConfigurationException;
import ch.fendenix.lib.update.signatures.JDKTrustManagerProvider;
import ch.fendenix.lib.update.signatures.NullSignatureVerifier;
import ch.fendenix.lib.update.signatures.SignatureVerifier;
import ch.fendenix.lib.update.signatures.TrustManagerProvider;
import ch.fendenix.lib.update.xjc.VersionConfig;
import ch.fendenix.tax.common.engine.DataResource;
import ch.fendenix.tax.common.engine.wizarddisplay.DisplayItemUniqueID;
import ch.fendenix.tax.common.presentation.common.Mode;
import ch.fendenix.tax.common.presentation.common.imports.ImportConfig;
import ch.fendenix.tax.common.presentation.common.util.TableSort;
import ch.fendenix.tax.common.transfer.failure.ApplicationException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles properties and paths
 */
public final class TaxmeConfig {

	private static final Logger LOG = LoggerFactory
			.getLogger(TaxmeConfig.class);

	private static final String FILE_SEPARATOR = File.separator;

	/**
	 * Relative path, resolved against the user home in init when the application properties set no
	 * user.config value.
	 */
	private static final String DEFAULT_USER_CONF_FILE = "fendenix-tax"
			+ FILE_SEPARATOR + "config" + FILE_SEPARATOR
			+ "user-config.properties";

	// table sorting
	private static final String DEFAULT_TABLE_SORTS_FILE = "fendenix-tax"
			+ FILE_SEPARATOR + "config" + FILE_SEPARATOR + "table-sorts.conf";

	/**
	 * Relative to the user home; used by getPdfOutputDir when no print directory property is set.
	 */
	private static final String DEFAULT_PRINT_DIR = "fendenix-tax"
			+ FILE_SEPARATOR + "print";

	/**
	 * Relative to the user home; the fallback for both getSaveDir and getImportDir, so by default
	 * saves and imports share one directory.
	 */
	private static final String DEFAULT_SAVE_DIR = "fendenix-tax"
			+ FILE_SEPARATOR + "tax";

	/**
	 * Created in the same directory as the user configuration file; see init.
	 */
	private static final String GUI_EDITS_FILE_NAME =
		"gui-edit-config.properties";

	/**
	 * Working directory at class load time, with a trailing separator. Resource getters append
	 * property values directly to it, e.g. shorthelp.dir "help/" gives PROJECT_HOME + "help/".
	 */
	private static final String PROJECT_HOME =
		new File("").getAbsolutePath() + FILE_SEPARATOR;

	/**
	 * User properties backed by the application properties as defaults; null until load has run,
	 * so every getter reading it needs load first.
	 */
	private static Properties config;

	private static DataResource dataResource;

	private static ImportConfig importConfig;

	/**
	 * Both modes start enabled; check throws if both are switched off.
	 */
	private static boolean expertModeEnabled = true;

	private static boolean wizardModeEnabled = true;

	private static File userConfigFile;

	private static File guiEditConfigFile;

	private static File wizardTableSortsFile;

	/**
	 * Null until getTableSorts reads it; store skips a null map, so a mode never opened leaves its
	 * file untouched.
	 */
	private static Map<String, TableSort> wizardTableSorts;

	private static File expertTableSortsFile;

	private static Map<String, TableSort> expertTableSorts;

	/**
	 * Cached result of getApplicationVersion; it holds "" while the version is being read.
	 */
	private static String applicationVersion;

	private static File saveDir;

	private static File importDir;

	private static File pdfOutputDir;

	/**
	 * Default verifier, kept until setUpdateSignatureVerifier replaces it.
	 */
	private static @NonNull SignatureVerifier updateSignatureVerifier = new NullSignatureVerifier();

	private static @NonNull TrustManagerProvider updateSiteTrustManagerProvider = new JDKTrustManagerProvider();

	private static final String KEY_VERSION = "version";

	private static final String KEY_VERSION_BARCODE = "versionBarcode";

	/**
	 * Holds exactly the two keys KEY_VERSION and KEY_VERSION_BARCODE once readVersionProperties
	 * has run.
	 */
	private static Map<String, String> versionProperties;

	private TaxmeConfig() {
		// prevent instantiation
	}

	/**
	 * Loads the application properties from the given stream.
	 *
	 * @param is
	 *            input stream
	 */
	public static void load(@NonNull final InputStream is) {
		// The stream overload closes the stream itself, so callers must not reuse it.
		Properties appProps = loadProperties(is, null);
		init(appProps);
	}

	/**
	 * Use case: load properties from filesystem
	 *
	 * @param configFile
	 *            configuration file
	 */
	public static void load(@NonNull final File configFile) {
		Properties appProps;
		try {
			appProps = loadProperties(configFile, null);
			LOG.info("properties loaded from: " + configFile.getAbsolutePath());

		} catch (IOException e) {
			// A missing or unreadable file stops startup here, before init runs.
			throw new RuntimeException("Could not load properties: "
					+ configFile, e);
		}

		init(appProps);
	}

	private static void init(@NonNull final Properties appProps) {
		String userHome = getUserHome();

		String confFileUsb = appProps.getProperty("user.usb.config");
		String confFileAbsolute = appProps.getProperty("user.absolute.config");
		String confFile = appProps.getProperty("user.config",
				DEFAULT_USER_CONF_FILE);

		if (confFileUsb != null) {
			userConfigFile = new File(confFileUsb);

		} else if (confFileAbsolute != null) {
			userConfigFile = new File(confFileAbsolute);

		} else if (confFile != null) {
			userConfigFile = new File(userHome, confFile);
		}

		// Creating the file first means the first run loads an empty file instead of failing with
		// FileNotFoundException.
		createFile(userConfigFile);
		try {
			// Keys missing from the user file fall back to appProps via Properties defaults.
			// Properties.store writes only the user-level entries, so the defaults are never
			// copied into the user file.
			config = loadProperties(userConfigFile, appProps);

		} catch (IOException e) {
			throw new RuntimeException("Could not load properties: "
					+ userConfigFile, e);
		}

		guiEditConfigFile =
			new File(userConfigFile.getParentFile(), GUI_EDITS_FILE_NAME);
		createFile(guiEditConfigFile);

		String sortsFile =
			appProps.getProperty("table.sorts.config", DEFAULT_TABLE_SORTS_FILE);
		// One sort file per mode, told apart by the mode id appended after a dot to the same base
		// path.
		wizardTableSortsFile = new File(userHome, sortsFile + '.' + Mode.WIZARD.getId());
		expertTableSortsFile = new File(userHome, sortsFile + '.' + Mode.EXPERT.getId());

	}

	public static String getUserHome() {
		// USERPROFILE is preferred where set; otherwise the JVM user.home property is used.
		String userHome = System.getenv("USERPROFILE");

		if (userHome == null) {
			userHome = System.getProperty("user.home");
		}
		return userHome;
	}

	/**
	 * Does nothing for an existing file; otherwise creates missing parent directories, then an
	 * empty file. An IOException becomes a RuntimeException, so a failure aborts the caller.
	 */
	private static void createFile(@NonNull final File f) {
		if (f.exists()) {
			return;
		}
		File parent = f.getParentFile();
		if (parent != null) {
			if (!parent.exists()) {
				parent.mkdirs();
			}
		}

		try {
			f.createNewFile();
		} catch (IOException e) {
			throw new RuntimeException("can't create user config file: " + f, e);
		}
	}

	private static Properties loadProperties(@NonNull final String file,
			@Nullable final Properties def) throws IOException {
		return loadProperties(new File(file), def);
	}

	/**
	 * FileNotFoundException and load errors propagate to the caller; only errors while closing are
	 * logged and swallowed. A non-null def becomes the defaults of the new Properties, not copied
	 * entries.
	 */
	private static Properties loadProperties(@NonNull final File file,
			@Nullable final Properties def) throws IOException {

		InputStream fis = null;
		try {
			fis = new BufferedInputStream(new FileInputStream(file));

			// def: default properties used if a property key is not found in
			// config file
			Properties props = def == null ? new Properties() : new Properties(
					def);
			props.load(fis);

			return props;
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					LOG.error("Error loading file: " + file, e);
				}
			}
		}
	}

	/**
	 * Unlike the file overload, read errors are wrapped in a RuntimeException. The stream is
	 * closed in every case.
	 */
	private static Properties loadProperties(@Nullable final InputStream is,
			@Nullable final Properties def) {
		try {
			Properties props = def == null ? new Properties() : new Properties(
					def);
			props.load(is);
			return props;
		} catch (IOException ioe) {
			throw new RuntimeException("can't load import properties from stream", ioe);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					LOG.error("error reading inputstream: " + is, e);
				}
			}
		}
	}

	public static String getString(@NonNull final String key) {
		// Returns null when the key is in neither the user nor the application properties.
		return config.getProperty(key);
	}

	public static String getString(@NonNull final String key, @Nullable final String defaultValue) {
		return config.getProperty(key, defaultValue);
	}

	public static int getInt(@NonNull final String key) {
		return getInt(key, 0);
	}

	/**
	 * A missing key yields defaultValue, e.g. absent gives 0 through getInt(key). A present but
	 * non-numeric value such as "abc" makes Integer.parseInt throw NumberFormatException.
	 */
	public static int getInt(@NonNull final String key, final int defaultValue) {
		if (key == null) {
			throw new NullPointerException("Configuration key cannot be null.");
		}

		String value = config.getProperty(key);

		if (value == null) {
			return defaultValue;
		}
		return Integer.parseInt(value);
	}

	/**
	 * Falls es sich um ein nicht-Boolean handelt, wird je nachdem false oder true
	 * zurückgegeben.
	 */
	public static boolean getBoolean(@NonNull final String key) {
		// Boolean.valueOf is true only for "true" in any case; a missing key or any other text,
		// e.g. "yes", gives false.
		return Boolean.valueOf(config.getProperty(key));
	}

	/**
	 * A missing key returns defaultValue, but a present value other than case-insensitive "true"
	 * returns false, not the default.
	 */
	public static boolean getBoolean(@NonNull final String key, final boolean defaultValue) {
		if (key == null) {
			throw new NullPointerException("Configuration key cannot be null.");
		}

		String value = config.getProperty(key);
		if (value == null) {
			return defaultValue;
		}

		try {
			return Boolean.valueOf(value);
		} catch (Exception e) {
			throw new IllegalArgumentException("impossible to convert string to boolean for property: " + key);
		}

	}

	public static void setValue(@NonNull final String key,
			final @NonNull boolean value) {
		// Stored as "true"/"false" text, so getBoolean reads it back unchanged.
		setValue(key, Boolean.toString(value));
	}

	public static void setValue(@NonNull final String key,
			final @NonNull String value) {
		// Changes live only in memory until store writes the user file.
		config.setProperty(key, value);
	}

	public static void setValue(@NonNull final String key,
			final @NonNull int value) {
		setValue(key, Integer.toString(value));
	}

	/**
	 * Removes only the user-level entry; an application default with the same key becomes visible
	 * again through getString.
	 */
	public static void remove(@NonNull final String key) {
		config.remove(key);
	}

	// internal api
	private static String getProjectHome() {
		return PROJECT_HOME;
	}

	/**
	 * Resolved once and cached, so later property changes do not move it. The USB path wins over
	 * the absolute path because it is checked second. With neither set, user.savedir (default
	 * DEFAULT_SAVE_DIR) is resolved under the user home. The directory is created if missing.
	 */
	public static File getSaveDir() {
		if (saveDir == null) {

			String saveDirNameAbsolutePath = config
					.getProperty("user.savedir.absolute.path");
			String saveDirNameUsbPath = config
					.getProperty("user.savedir.usb.path");

			File tmpSaveDir = null;

			if (saveDirNameAbsolutePath != null) {
				tmpSaveDir = new File(saveDirNameAbsolutePath);
			}

			if (saveDirNameUsbPath != null) {
				tmpSaveDir = new File(saveDirNameUsbPath);
			}

			if (tmpSaveDir != null) {
				saveDir = tmpSaveDir;
			} else {
				String dir = config.getProperty("user.savedir",
						DEFAULT_SAVE_DIR);
				saveDir = new File(getUserHome(), dir);
			}

			if (!saveDir.exists()) {
				saveDir.mkdirs();
			}
		}

		return saveDir;
	}

	/**
	 * Same precedence and caching as getSaveDir: USB over absolute, else user.importdir under the
	 * user home, defaulting to the save directory name.
	 */
	public static File getImportDir() {
		if (importDir == null) {
			String importDirNameAbsolutePath = config
					.getProperty("user.importdir.absolute.path");
			String importDirNameUsbPath = config
					.getProperty("user.importdir.usb.path");

			File tmpImportDir = null;

			if (importDirNameAbsolutePath != null) {
				tmpImportDir = new File(importDirNameAbsolutePath);
			}

			if (importDirNameUsbPath != null) {

				tmpImportDir = new File(importDirNameUsbPath);
			}

			if (tmpImportDir != null) {
				importDir = tmpImportDir;
			} else {

				String importDirName = config.getProperty("user.importdir",
						DEFAULT_SAVE_DIR);

				importDir = new File(getUserHome(), importDirName);
			}

			if (!importDir.exists()) {
				importDir.mkdirs();
			}
		}
		return importDir;
	}

	/**
	 * Same precedence and caching as getSaveDir, using the user.printdir keys and
	 * DEFAULT_PRINT_DIR.
	 */
	public static File getPdfOutputDir() {
		if (pdfOutputDir == null) {
			String pdfOutputDirNameAbsolutePath = config
					.getProperty("user.printdir.absolute.path");
			String pdfOutputDirNameUsbPath = config
					.getProperty("user.printdir.usb.path");

			File tmpPdfOutputDir = null;

			if (pdfOutputDirNameAbsolutePath != null) {
				tmpPdfOutputDir = new File(pdfOutputDirNameAbsolutePath);
			}

			if (pdfOutputDirNameUsbPath != null) {
				tmpPdfOutputDir = new File(pdfOutputDirNameUsbPath);
			}

			if (tmpPdfOutputDir != null) {
				pdfOutputDir = tmpPdfOutputDir;
			} else {

				String dirName = config.getProperty("user.printdir",
						DEFAULT_PRINT_DIR);
				pdfOutputDir = new File(getUserHome(), dirName);
			}
			if (!pdfOutputDir.exists()) {
				pdfOutputDir.mkdirs();
			}
		}
		return pdfOutputDir;
	}

	/**
	 * Rewrites the whole file with one line per edit, in the form key=XPath of the entry, taken
	 * from the controller's current edits. An IOException is logged, not thrown, so callers cannot
	 * tell the write failed.
	 */
	public static void storeGuiEdits() {
		final Map<DisplayItemUniqueID, GuiEditorEntry> guiEdits =
			TaxmeController.getInstance().getGuiEdits();
		BufferedWriter writer = null;
		try {
			writer = new BufferedWriter(new FileWriter(guiEditConfigFile));
			for (Map.Entry<DisplayItemUniqueID, GuiEditorEntry> entry
					: guiEdits.entrySet()) {
				writer.write(entry.getKey() + "=" + entry.getValue().printXPath());
				writer.newLine();
			}
		} catch (IOException ex) {
			LOG.error("Failed to persist GuiEdit configuration.", ex);
		} finally {
			IOUtils.closeQuietly(writer);
		}
	}

	/**
	 * Writes the user properties first; GUI edits are stored only if that write raised no
	 * IOException. The table sort maps are saved regardless of earlier failures.
	 */
	public static void store() {
		OutputStream fos = null;
		try {
			fos = new BufferedOutputStream(new FileOutputStream(userConfigFile));
			config.store(fos, null);

			storeGuiEdits();

		} catch (IOException e) {
			LOG.error("error during store", e);
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					LOG.error("error during store (finally)", e);

				}
			}
		}

		saveMap(expertTableSorts, expertTableSortsFile);
		saveMap(wizardTableSorts, wizardTableSortsFile);
	}

	/**
	 * Uses Java serialization, so TableSort must stay serializable and compatible with files
	 * written earlier, or readMap will fall back to an empty map.
	 */
	private static void saveMap(@Nullable final Map<String, TableSort> map,
			@NonNull File file) {
		if (map == null) {
			return;
		}

		createFile(file);

		ObjectOutputStream oos = null;
		try {
			oos = new ObjectOutputStream(
					new BufferedOutputStream(new FileOutputStream(file)));
			oos.writeObject(map);

		} catch (IOException e) {
			LOG.error("Error saving map: " + file, e);
		} finally {
			if (oos != null) {
				try {
					oos.close();
				} catch (IOException e) {
					LOG.error("Error saving map (finally): " + file, e);
				}
			}
		}
	}

	/**
	 * Returns a fresh empty map when the file is absent or when any read or cast fails, after
	 * logging it. Saved sorts are then lost on the next store.
	 */
	private static Map<String, TableSort> readMap(@NonNull File file) {
		if (!file.exists()) {
			return new HashMap<String, TableSort>();
		}

		ObjectInputStream ois = null;
		try {
			ois = new ObjectInputStream(
					new BufferedInputStream(new FileInputStream(file)));

			@SuppressWarnings("unchecked") Map<String, TableSort> theMap = (Map<String, TableSort>) ois.readObject();
			return theMap;
		} catch (Exception e) {
			LOG.error("Error reading map: " + file, e);
		} finally {
			if (ois != null) {
				try {
					ois.close();
				} catch (IOException e) {
					LOG.error("Error reading map: " + file, e);
				}
			}
		}
		return new HashMap<String, TableSort>();
	}

	public static String getWelcomeFilePath() {
		return getInfoFilePath("welcome.html");
	}

	public static String getAboutFilePath() {
		return getInfoFilePath("about.html");
	}

	/**
	 * Language is taken from the controller, so this needs the controller singleton; the name is
	 * joined with '/'.
	 */
	public static String getShorthelpFilePath(final String fileName) {

		return getProjectHome() + getString("shorthelp.dir") + getLanguage()
				+ '/'
				+ fileName;
	}

	public static String getShorthelpDir() {

		return getProjectHome() + getString("shorthelp.dir");
	}

	public static String getShorthelpFilename() {
		return getString("shorthelp.filename", "helpMapping.properties");
	}

	public static String getShortHelpMappingFilePath() {
		return getShorthelpDir() + getShorthelpFilename();
	}

	public static String getMainhelpFilePath(@NonNull final String fileName) {
		return getMainhelpDir() + getLanguage()
				+ FILE_SEPARATOR
				+ fileName;
	}

	/**
	 * Returns null when mainhelp.dir is not configured; callers must check before building paths.
	 */
	public static @Nullable String getMainhelpDir() {
		if (getString("mainhelp.dir") == null) {
			return null;
		}
		return getProjectHome() + getString("mainhelp.dir");
	}

	public static String getIconFilePath(@NonNull final String fileName) {
		return getIconDir() + fileName;
	}

	public static String getIconDir() {
		return getProjectHome() + getString("icon.dir");

	}

	public static String getImageDir() {
		return getProjectHome() + getString("image.dir") + getLanguage()
				+ FILE_SEPARATOR;
	}

	public static String getFormImagesDir() {
		return getProjectHome() + getString("forms.dir") + getLanguage()
				+ FILE_SEPARATOR;
	}

	public static String getImageFilePath(@NonNull final String fileName) {
		return getImageDir()
				+ FILE_SEPARATOR
				+ fileName;
	}

	/**
	 * Example: lang "de" gives PROJECT_HOME + resources.dir + "resources_de.properties".
	 */
	public static String getResourceBundlePath(@NonNull final String lang) {
		if (lang == null) {
			throw new NullPointerException("Lang cannot be null.");
		}

		return getProjectHome()
				+ getString("resources.dir")
				+ "resources_"
				+ lang
				+ ".properties";

	}

	/**
	 * With translate set, a subdirectory named by the current language is appended.
	 */
	public static String getDocumentDir(@NonNull final boolean translate) {
		if (translate) {
			return getProjectHome() + getString("doc.dir") + FILE_SEPARATOR + getLanguage() + FILE_SEPARATOR;
		} else {
			return getProjectHome() + getString("doc.dir") + FILE_SEPARATOR;
		}
	}

	public static String getInfoFilePath(@NonNull final String fileName) {

		return getProjectHome() + getString("info.dir") + getLanguage() + FILE_SEPARATOR + fileName;
	}

	private static String getLanguage() {
		// Every path getter using the language depends on TaxmeController.getInstance() being
		// available.
		return TaxmeController.getInstance().getLanguage();
	}

	public static void setDataResource(@NonNull final DataResource resource) {
		dataResource = resource;
	}

	public static DataResource getDataResource() {
		return dataResource;
	}

	/**
	 * Loaded once from resources.dir and cached even when empty. A missing importConfig.properties
	 * is logged as an error and a missing imports.properties as a warning; both fall back to empty
	 * Properties.
	 */
	public static ImportConfig getImportConfig() {
		if (importConfig == null) {
			String resDir = getProjectHome() + getString("resources.dir");

			Properties impConf;
			try {
				impConf = loadProperties(resDir + "importConfig.properties", null);
			} catch (IOException e) {
				LOG.error("Could not load importConfig.properties!", e);
				impConf = new Properties();
			}

			Properties impProps;
			try {
				impProps = loadProperties(resDir + "imports.properties", null);
			} catch (IOException e) {
				LOG.warn("Could not load imports.properties: " + e.getMessage());
				impProps = new Properties();
			}

			importConfig = new ImportConfig(impConf, impProps);
		}
		return importConfig;
	}

	public static boolean isExpertModeEnabled() {
		return expertModeEnabled;
	}

	public static void setExpertModeEnabled(final boolean expertModeEnabled) {
		TaxmeConfig.expertModeEnabled = expertModeEnabled;
	}

	public static boolean isWizardModeEnabled() {
		return wizardModeEnabled;
	}

	public static void setWizardModeEnabled(final boolean wizardModeEnabled) {
		TaxmeConfig.wizardModeEnabled = wizardModeEnabled;
	}

	/**
	 * Meant to run after load and setDataResource; any failed precondition throws a
	 * RuntimeException.
	 */
	public static void check() {
		if (config == null) {
			throw new RuntimeException("Configuration not loaded. Please load it with TaxmeConfig.loadConfig(..) .");
		}

		if (dataResource == null) {
			throw new RuntimeException("DataResource not configured. Please set it with DvbTaxSession.setDataResource(..) .");
		}

		if (!expertModeEnabled && !wizardModeEnabled) {
			throw new RuntimeException("Expert and Wizard Mode are disabled. Please enable at least one Mode.");
		}

	}

	public static String getApplicationVersion() {
		// Set to "" before reading, so if the version read fails or the key is missing, later
		// calls return "" without retrying.
		if (applicationVersion == null) {
			applicationVersion = "";
			if (versionProperties == null) {
				readVersionProperties();
			}
			if (versionProperties != null && !versionProperties.isEmpty() && versionProperties.containsKey(KEY_VERSION)) {
				// Example: app name "App" with version "1.2" yields "App 1.2".
				applicationVersion = versionProperties.get(KEY_VERSION);
			} else {
				LOG.error("could not read application version from client version configuration");
			}
		}

		return applicationVersion;
	}

	/**
	 * Returns the bare version, e.g. "1.2", without the app name; a failed read throws
	 * ApplicationException from readVersionProperties.
	 */
	public static @Nullable String getApplicationVersionBarcode() {

		if (versionProperties == null) {
			readVersionProperties();
		}

		if (versionProperties != null) {
			return versionProperties.get(KEY_VERSION_BARCODE);
		}
		return null;
	}

	/**
	 * A ConfigurationException becomes ApplicationException, and versionProperties stays null. On
	 * success the map is built fully before assignment, so readers never see it half-filled.
	 */
	private static void readVersionProperties() {
		VersionConfig versionConfig = null;
		try {
			versionConfig = VersionUtil.loadVersionConfig();
		} catch (ConfigurationException e) {
			throw new ApplicationException("Cannot load version configuration file", e);
		}

		Map<String, String> versionMap = new HashMap<>(2);

		versionMap.put(KEY_VERSION, versionConfig.getAppName() + ' ' +
				versionConfig.getVersion());
		versionMap.put(KEY_VERSION_BARCODE, versionConfig.getVersion());
		versionProperties = versionMap;
	}

	public static @Nullable File getUserConfigFile() {
		return userConfigFile;
	}

	public static boolean isDebugEnabled() {
		return getBoolean("DebugEnabled");
	}

	/**
	 * Any mode other than EXPERT uses the wizard map. The returned map is the cached instance, so
	 * callers' changes are what store later serializes.
	 */
	@SuppressWarnings("null")
	public static Map<String, TableSort> getTableSorts(@NonNull Mode mode) {
		if (mode == Mode.EXPERT) {
			if (expertTableSorts == null) {
				expertTableSorts = readMap(expertTableSortsFile);
			}
			return expertTableSorts;
		}
		if (wizardTableSorts == null) {
			wizardTableSorts = readMap(wizardTableSortsFile);
		}
		return wizardTableSorts;
	}

	public static boolean isOverlyLongTextAllowed() {
		// Absent key defaults to "false", so overly long text is rejected unless enabled.
		return Boolean.valueOf(config.getProperty("validation.overlyLongTextAllowed", "false"));
	}

	public static String getFormStateDMK() {
		return getString("formStateDMK");
	}

	public static @NonNull SignatureVerifier getUpdateSignatureVerifier() {
		return updateSignatureVerifier;
	}

	public static void setUpdateSignatureVerifier(
			@NonNull final SignatureVerifier updateSignatureVerifier) {
		// Objects.requireNonNull throws NullPointerException on null, keeping the field non-null
		// for getUpdateSignatureVerifier.
		TaxmeConfig.updateSignatureVerifier = Objects.requireNonNull(updateSignatureVerifier);
	}

	public static @NonNull TrustManagerProvider getUpdateSiteTrustManagerProvider() {
		return updateSiteTrustManagerProvider;
	}

	public static void setUpdateSiteTrustManagerProvider(
			@NonNull final TrustManagerProvider updateSiteTrustManagerProvider) {
		// Same null rejection as setUpdateSignatureVerifier, so getUpdateSiteTrustManagerProvider
		// never returns null.
		TaxmeConfig.updateSiteTrustManagerProvider = Objects.requireNonNull(updateSiteTrustManagerProvider);
	}

}
