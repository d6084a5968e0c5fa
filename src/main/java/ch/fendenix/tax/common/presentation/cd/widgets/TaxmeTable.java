package ch.fendenix.tax.common.presentation.cd.widgets;

/**
 * Table of a table part; the base computes its own height on Linux.
 */
public class TaxmeTable extends Table {

	/**
	 * @param parent the table part
	 * @param style SWT style
	 */
	public TaxmeTable(TaxmeComposite parent, int style) {
		// Table is this package's class, not SWT's, and the Linux height handling lives there.
		super(parent, style);
	}
}
