package ch.fendenix.tax.common.presentation.cd.help.model;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Base of the help model, its roots and items: an id and a name in German and French.
 */
public abstract class AHelpEntry {

	/**
	 * Any of the three may be null. The parser copies XML attributes as they are, and a missing
	 * attribute gives null.
	 */
	private @Nullable String id;
	private @Nullable String nameDE;
	private @Nullable String nameFR;

	/** @return the id (for items the target of help links), may be null */
	public @Nullable String getId() {
		return id;
	}

	/** @param id the id */
	public void setId(@Nullable String id) {
		this.id = id;
	}

	/** @return the German name */
	public @Nullable String getNameDE() {
		return nameDE;
	}

	/** @param nameDE the German name */
	public void setNameDE(@Nullable String nameDE) {
		this.nameDE = nameDE;
	}

	/** @return the French name */
	public @Nullable String getNameFR() {
		return nameFR;
	}

	/** @param nameFR the French name */
	public void setNameFR(@Nullable String nameFR) {
		this.nameFR = nameFR;
	}
}
