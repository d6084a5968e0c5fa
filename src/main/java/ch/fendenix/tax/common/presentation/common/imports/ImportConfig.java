package ch.fendenix.tax.common.presentation.common.imports;

import java.util.Properties;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * The rules for importing an older tax file: {@code imports.properties} maps a source
 * data-model key to the target key (both without table indices, e.g.
 * {@code Kinder.Kind.Name=Kinder.Kind.Name}); {@code importConfig.properties} holds the general
 * rules. Either may be empty.
 */
public class ImportConfig {

	/**
	 * With {@code true} (the default) only the keys listed in {@code imports.properties} are
	 * imported; with {@code false} an unlisted key is imported under its own name.
	 */
	public static final String KEY_MAPPED_ONLY = "import.mapped.only";

	private final Properties importConfig;
	private final Properties imports;

	/**
	 * @param importConfig the general rules
	 * @param imports the key mapping
	 */
	public ImportConfig(Properties importConfig, Properties imports) {
		this.importConfig = importConfig;
		this.imports = imports;
	}

	/**
	 * @param sourceKey a source key without table indices
	 * @return the target key without table indices, null if the key is not imported
	 */
	public @Nullable String getTargetKey(String sourceKey) {
		String target = imports.getProperty(sourceKey);
		if (target != null) {
			// Trimmed because properties files keep trailing blanks in values; untrimmed, they
			// would end up in the target key.
			return target.trim();
		}
		// A missing import.mapped.only counts as "true", so only listed keys are imported; any
		// value other than "true" (case ignored) imports unlisted keys under their own name.
		return Boolean.parseBoolean(importConfig.getProperty(KEY_MAPPED_ONLY, "true").trim()) ? null : sourceKey;
	}
}
