package ch.fendenix.tax.common.presentation.cd.help.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The whole main help as read from help.xml: its roots in file order (the index is the last).
 */
public class HelpModel extends AHelpEntry {

	/**
	 * Filled by the parser in document order; callers get this list itself and may change it.
	 */
	private final List<HelpRoot> roots = new ArrayList<>();

	/** @return the roots, the live list */
	public List<HelpRoot> getRoots() {
		return roots;
	}
}
