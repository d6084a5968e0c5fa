package ch.fendenix.tax.common.presentation.cd.parts;

import ch.fendenix.tax.common.presentation.cd.widgets.TaxmeComposite;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * Panel of the development mode: shows the mouse position on the expert form, relative to the
 * window, in pixels.
 */
public class DebugPart extends TaxmeComposite {

	private final Label cursorLabel;

	/**
	 * @param parent the tab folder or sash holding the panel
	 */
	public DebugPart(Composite parent) {
		super(parent, SWT.NONE);
		setLayout(new GridLayout(1, false));
		cursorLabel = new Label(this, SWT.NONE);
		cursorLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// Placeholder text until the first mouse position arrives.
		cursorLabel.setText("x: -  y: -");
	}

	/**
	 * Shows the cursor position; ignored once the panel is disposed (e.g. its extra panel hidden).
	 *
	 * @param location position relative to the window
	 */
	public void setCursorLocation(Point location) {
		// Positions can still arrive after the panel is disposed, and setText on a disposed label
		// would throw.
		if (isDisposed() || cursorLabel.isDisposed()) {
			return;
		}
		cursorLabel.setText("x: " + location.x + "  y: " + location.y);
	}
}
