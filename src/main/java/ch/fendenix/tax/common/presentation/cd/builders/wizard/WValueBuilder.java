package ch.fendenix.tax.common.presentation.cd.builders.wizard;

import ch.fendenix.tax.common.presentation.cd.builders.common.ValueBuilder;
import ch.fendenix.tax.common.presentation.cd.items.wizard.WValueItem;
import ch.fendenix.tax.common.transfer.dto.WizardDisplayInfoDTO;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Control;

/**
 * Builds the value field of a section cell with the width of its columns.
 */
public class WValueBuilder extends ValueBuilder {

	/** Width in pixels; null lets the field take the free space. */
	private @Nullable Integer width;

	/**
	 * @param itemDTO the value item
	 * @param width width of the spanned columns, null for a column without a fixed width
	 */
	public void init(WizardDisplayInfoDTO.ItemItemDTO itemDTO, @Nullable Integer width) {
		// Init of the base resets the builder first, so the width is set after it.
		init(new WValueItem(itemDTO, false));
		this.width = width;
	}

	@Override
	public void createControl() {
		super.createControl();
		Control control = getControl();
		// Adjusted after the base build, and only for grid layout data.
		if (control != null && control.getLayoutData() instanceof GridData) {
			GridData gd = (GridData) control.getLayoutData();
			if (width != null) {
				gd.widthHint = width;
				gd.grabExcessHorizontalSpace = false;
			} else {
				// A null width also clears a hint left from an earlier build, so a reused field
				// takes the free space again.
				gd.widthHint = SWT.DEFAULT;
				gd.grabExcessHorizontalSpace = true;
			}
		}
	}
}
