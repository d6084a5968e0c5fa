package ch.fendenix.tax.common.presentation.cd.widgets;

import org.eclipse.swt.widgets.Composite;

/**
 * Button of the application (push, check, radio or toggle style); the base skips setter calls that
 * would not change anything.
 */
public class TaxmeButton extends Button {

	/**
	 * @param parent parent composite
	 * @param style SWT style, e.g. SWT.PUSH, SWT.CHECK, SWT.RADIO or SWT.TOGGLE
	 */
	public TaxmeButton(Composite parent, int style) {
		// Button here is this package's class, not SWT's, since it is not imported. All the setter
		// checks come from that class.
		super(parent, style);
	}
}
