package ch.fendenix.tax.common.presentation.cd.builders.wizard;

import ch.fendenix.tax.common.presentation.cd.builders.common.AControlBuilder;
import ch.fendenix.tax.common.presentation.cd.util.GuiUtil;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/**
 * Builds an empty line of a wizard form. The line is not registered for reuse: it lives as long as
 * the form part, since empty lines are only built for a new form.
 */
public class WEmptyLineBuilder extends AControlBuilder {

	private Label label;

	/**
	 * Prepares the next empty line.
	 */
	public void init() {
		// Forgets the previous line; each build then adds a new one.
		this.label = null;
	}

	@Override
	public void createControl() {
		// There is no reuse lookup: every call adds another label to the parent. It is white like
		// the form and fills the width.
		label = new Label(parent, SWT.NONE);
		label.setBackground(GuiUtil.getColorRegistry().get(GuiUtil.COLOR_WHITE));
		label.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
	}

	@Override
	public @Nullable Control getControl() {
		return label;
	}
}
