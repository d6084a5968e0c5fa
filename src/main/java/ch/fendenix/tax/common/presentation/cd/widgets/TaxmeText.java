package ch.fendenix.tax.common.presentation.cd.widgets;

/**
 * Text field of the value parts; the base skips setter calls that would not change anything.
 */
public class TaxmeText extends Text {

	/**
	 * @param parent the value part holding the field
	 * @param style SWT style
	 */
	public TaxmeText(TaxmeComposite parent, int style) {
		// Text is this package's class, not SWT's, and the setter checks live there.
		super(parent, style);
	}
}
