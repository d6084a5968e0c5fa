/*
 * Two layout orientations, each carrying a flag that is true only for HORIZONTAL.
 */
package ch.fendenix.tax.common.presentation.cd;

public enum LayoutMode {
	HORIZONTAL(true),
	VERTICAL(false);

	private boolean horizontalLayout;

	private LayoutMode(boolean horizontalLayout) {
		this.horizontalLayout = horizontalLayout;
	}

	public boolean isHorizontalLayout() {
		return horizontalLayout;
	}
}
