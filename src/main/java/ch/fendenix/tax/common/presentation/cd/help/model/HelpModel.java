package ch.fendenix.tax.common.presentation.cd.help.model;

import java.util.ArrayList;
import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * The whole main help as read from help.xml: its roots in file order (the index is the last).
 */
public class HelpModel {

	private @Nullable String id;
	private @Nullable String nameDE;
	private @Nullable String nameFR;
	private final List<HelpRoot> roots = new ArrayList<>();

	/** @return the id, may be null */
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

	/** @return the roots, the live list */
	public List<HelpRoot> getRoots() {
		return roots;
	}
}
