package ch.fendenix.tax.common.presentation.cd.util;

import ch.fendenix.tax.common.transfer.dto.ModelItemDTO;

import java.util.Map;

/**
 * Supplies names for saved and autosaved tax files, possibly derived from the data model.
 */
public interface ITaxFileConfig {

	/**
	 * The model may be used to build a name from its items.
	 */
	String getFileName(Map<String, ModelItemDTO> model);
	String getFileNameExtension();
	/**
	 * The prefix may depend on the model, unlike the suffix.
	 */
	String getAutosavePrefix(Map<String, ModelItemDTO> dataModel);
	String getAutosaveSuffix();
	/**
	 * Checks if the version required (in source) is compatible
	 * with the current version (in target)
	 * @param source the model to check, the version is stored in it
	 * @return true if the versions are compatible, false if not
	 */
	boolean checkVersion(Map<String, ModelItemDTO> source);

}
