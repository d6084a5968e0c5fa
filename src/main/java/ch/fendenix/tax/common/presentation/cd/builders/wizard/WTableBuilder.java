/*
 * Builds or reuses the table part of a wizard table, keyed by the DTO's unique item identifier.
 * Every createControl initializes the part again from a new WTableItem. The optional width becomes
 * the width hint only when the part already has GridData as its layout data; otherwise the width
 * is ignored.
 */
package ch.fendenix.tax.common.presentation.cd.builders.wizard;

import ch.fendenix.tax.common.presentation.cd.builders.common.AControlBuilder;
import ch.fendenix.tax.common.presentation.cd.items.wizard.WTableItem;
import ch.fendenix.tax.common.presentation.cd.parts.TablePart;
import ch.fendenix.tax.common.transfer.dto.WizardDisplayInfoDTO;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Control;

/**
 * Builds the table part of a wizard table, reused by the table's UID.
 */
public class WTableBuilder extends AControlBuilder {

	private WizardDisplayInfoDTO.TableItemDTO tableDTO;

	private @Nullable Integer width;

	private TablePart tablePart;

	/**
	 * @param tableItemDTO the table
	 * @param width width of the spanned section columns, null for none
	 */
	public void init(WizardDisplayInfoDTO.TableItemDTO tableItemDTO, @Nullable Integer width) {
		this.tableDTO = tableItemDTO;
		this.width = width;
		this.tablePart = null;
	}

	@Override
	public void createControl() {
		tablePart = (TablePart) controlReuseUtil.getControl(tableDTO.getUniqueItemIdentifier());
		if (tablePart == null) {
			tablePart = new TablePart(parent);
			controlReuseUtil.addControl(tableDTO.getUniqueItemIdentifier(), tablePart);
		}
		// Runs on reused parts too, so the table shows the current DTO.
		tablePart.init(new WTableItem(tableDTO));
		// A null width leaves the existing width hint as it is; it is not reset to the default.
		if (width != null && tablePart.getLayoutData() instanceof GridData) {
			((GridData) tablePart.getLayoutData()).widthHint = width;
		}
	}

	@Override
	public @Nullable Control getControl() {
		return tablePart;
	}
}
