/*
 * Supplies fixed tax file settings: each method returns one of the constants below and ignores the
 * data model passed in. As a result, the file name is always the empty FILENAME.
 */
package ch.fendenix.tax.common.presentation.cd.util;

import ch.fendenix.tax.common.transfer.dto.ModelItemDTO;

import java.util.Map;

public class DefaultTaxFileConfig implements ITaxFileConfig {

	public static final String EXTENSION = ".tax";
	public static final String FILENAME = "";
	public static final String AUTOSAVE_PREFIX = "autosave";
	public static final String AUTOSAVE_SUFFIX = ".tta";

	public DefaultTaxFileConfig() {
		//Nothing to do
	}

	@Override
	public String getFileName(Map<String, ModelItemDTO> datamodel) {
		return FILENAME;
	}

	@Override
	public String getFileNameExtension() {
		return EXTENSION;
	}

	@Override
	public boolean checkVersion(Map<String, ModelItemDTO> dataModel) {
		// Accepts every model, including null, because nothing is read from it.
		return true;
	}

	@Override
	public String getAutosavePrefix(Map<String, ModelItemDTO> dataModel) {
		return AUTOSAVE_PREFIX;
	}

	@Override
	public String getAutosaveSuffix() {
		return AUTOSAVE_SUFFIX;
	}
}
