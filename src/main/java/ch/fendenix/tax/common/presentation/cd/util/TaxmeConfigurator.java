package ch.fendenix.tax.common.presentation.cd.util;

import ch.fendenix.tax.common.presentation.cd.TaxmeConfig;

/**
 * Display defaults taken from the configuration.
 */
public final class TaxmeConfigurator {

	/** Configuration key of the default label alignment. */
	public static final String DEFAULT_LABEL_ALIGNMENT = "label.alignment.default";

	private TaxmeConfigurator() {
		// static only
	}

	/**
	 * @return the alignment of labels that set none: "left", "center" or "right" (default "left")
	 */
	public static String getDefaultLabelAlignment() {
		// The configured value is returned as it is; it is not checked against the three names.
		return TaxmeConfig.getString(DEFAULT_LABEL_ALIGNMENT, "left");
	}
}
