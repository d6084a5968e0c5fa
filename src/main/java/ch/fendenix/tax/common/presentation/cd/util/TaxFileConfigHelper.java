/*
 * Routes tax file naming and version checks through one static ITaxFileConfig, which starts as a
 * DefaultTaxFileConfig and can be swapped with setTaxFileConfig for all later callers. Each method
 * delegates to it, and if the call throws, it logs the error and returns a fallback instead of
 * propagating the exception.
 */
package ch.fendenix.tax.common.presentation.cd.util;

import ch.fendenix.tax.common.transfer.dto.ModelItemDTO;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class TaxFileConfigHelper {

	private static final Logger LOG = LoggerFactory.getLogger(TaxFileConfigHelper.class);
	private static ITaxFileConfig taxFileConfig = new DefaultTaxFileConfig();

	public static void setTaxFileConfig(ITaxFileConfig taxFileConfig) {
		// The field is static and unsynchronized, so the replacement is shared across the whole
		// process; null makes every later call fail inside its try and return the fallback.
		TaxFileConfigHelper.taxFileConfig = taxFileConfig;
	}

	public static String getFileName(Map<String, ModelItemDTO> datamodel) {
		try {
			return taxFileConfig.getFileName(datamodel);
		} catch (Exception e) {
			LOG.error("Error getting tax file name: ", e);
			return "";
		}
	}

	public static String getExtension() {
		try {
			return taxFileConfig.getFileNameExtension();
		} catch (Exception e) {
			LOG.error("Error getting tax file name extension: ", e);
			return ".tax";
		}
	}

	public static boolean checkVersion(Map<String, ModelItemDTO> dataModel) {
		try {
			return taxFileConfig.checkVersion(dataModel);
		} catch (Exception e) {
			LOG.error("Error getting version: ", e);
			// A failure counts as incompatible, so an exception never lets a model pass.
			return false;
		}
	}

	public static String getAutosavePrefix(Map<String, ModelItemDTO> dataModel) {
		try {
			return taxFileConfig.getAutosavePrefix(dataModel);
		} catch (Exception e) {
			LOG.error("Error getting autosave prefix: ", e);
			return "autosave";
		}
	}

	public static String getAutosaveSuffix() {
		try {
			return taxFileConfig.getAutosaveSuffix();
		} catch (Exception e) {
			LOG.error("Error getting autosave suffix: ", e);
			return ".tta";
		}
	}
}
