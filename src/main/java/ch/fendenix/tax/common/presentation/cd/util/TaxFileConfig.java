package ch.fendenix.tax.common.presentation.cd.util;

import ch.fendenix.tax.common.transfer.dto.ModelItemDTO;

import java.util.Map;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Contains the information and configurations specific to each operation.
 */
public class TaxFileConfig {

	/**
	 * Volatile so that an instance set on one thread is visible to callers on other threads.
	 */
	private static volatile TaxFileConfig INSTANCE;

	/**
	 * Sets the singleton instance of {@link TaxFileConfig}. The value can only be set once.
	 * @param instance singleton instance
	 */
	public static void setInstance(@NonNull TaxFileConfig instance) {
		if (instance == null) {
			throw new NullPointerException("Config instance cannot be null.");
		}
		// The set-once rule is a check followed by a write and is not atomic, so two concurrent
		// callers could both pass the check.
		if (INSTANCE != null) {
			throw new IllegalStateException("Instance already set.");
		}
		INSTANCE = instance;
	}

	/**
	 * @throws IllegalStateException if no instance was previously set
	 * @return singleton instance
	 */
	public static @NonNull TaxFileConfig getInstance() {
		// Use getExistingInstance to probe without the exception.
		if (INSTANCE == null) {
			throw new IllegalStateException("Config instance not set.");
		}
		return INSTANCE;
	}

	/**
	 * @return singleton instance or null
	 */
	public static @Nullable TaxFileConfig getExistingInstance() {
		return INSTANCE;
	}

	/**
	 * Name of the file (without extension), which is created with this configuration.
	 */
	public static final String FILENAME = "";
	/**
	 * Extension of the tax files, which are created with this configuration.
	 */
	public static final String EXTENSION = ".tax";
	/**
	 * Prefix of autosave filenames for this configuration.
	 */
	public static final String AUTOSAVE_PREFIX = "autosave";
	/**
	 * Suffix of autosave filenames for this configuration.
	 */
	public static final String AUTOSAVE_SUFFIX = ".tta";

	/**
	 * Returns the name of the file (without extension). This method can use the content
	 * of the datamodel to be able to generate a file name based on the tax form.
	 *
	 * @param datamodel the data model
	 * @return the filename
	 */
	public String getFileName(Map<String, ModelItemDTO> datamodel) {
		// The default ignores the data model; subclasses can derive the name from the form
		// contents.
		return FILENAME;
	}

	/**
	 * @return the extension with which the files are stored
	 */
	public String getFileNameExtension() {
		return EXTENSION;
	}

	/**
	 * @param dataModel the data model
	 * @return true, if the version is fine
	 * @throws OpenException if something went wrong
	 */
	public boolean checkVersion(Map<String, ModelItemDTO> dataModel) throws OpenException {
		// The default accepts every data model; subclasses override it to reject incompatible
		// versions.
		return true;
	}

	/**
	 *
	 * @param dataModel the data model
	 * @return the prefixed that is added to the name of the autosave file
	 */
	public String getAutosavePrefix(Map<String, ModelItemDTO> dataModel) {
		// The default prefix is the same for every data model.
		return AUTOSAVE_PREFIX;
	}


	/**
	 *
	 * @return the sufix that is added to the name of the autosave file
	 */
	public String getAutosaveSuffix() {
		return AUTOSAVE_SUFFIX;
	}

}
