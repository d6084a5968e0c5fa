package ch.fendenix.tax.common.presentation.cd.builders.wizard;

import ch.fendenix.tax.common.presentation.cd.builders.common.AControlBuilder;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/**
 * Builds the separator line at the top of a section, spanning all its columns. It is built once
 * with the section composite and not registered for reuse.
 */
public class WSeparatorBuilder extends AControlBuilder {

	/** Span wide enough for any section; the grid layout limits it to its column count. */
	private static final int SPAN_ALL = 100;

	private Label separator;

	/**
	 * Prepares the next separator.
	 */
	public void init() {
		// Forgets the previous separator; each build then adds a new one.
		this.separator = null;
	}

	@Override
	public void createControl() {
		// Every call adds another separator to the parent, so it is called once per section
		// composite.
		separator = new Label(parent, SWT.SEPARATOR | SWT.HORIZONTAL);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = SPAN_ALL;
		separator.setLayoutData(gd);
	}

	@Override
	public @Nullable Control getControl() {
		return separator;
	}
}
