/*
 * Builds one row of an enhanced expert table as a composite with its own control reuse util, which
 * the parent's reuse util keeps under the row UID plus ".enhancedrow". Each item of the row gets a
 * builder from ControlBuilderFactory and is built by one Director on that composite with the row's
 * zoom. Nested controls are therefore reused inside the row, not in the table's parent. The
 * director must hand over the holder before createControl runs, and init must come before that.
 */
package ch.fendenix.tax.common.presentation.cd.builders.common;

import ch.fendenix.tax.common.engine.wizarddisplay.DisplayItemUniqueID;
import ch.fendenix.tax.common.presentation.cd.builders.ControlBuilderFactory;
import ch.fendenix.tax.common.presentation.cd.builders.ControlPanelHolder;
import ch.fendenix.tax.common.presentation.cd.builders.Director;
import ch.fendenix.tax.common.presentation.cd.items.ITableRow;
import ch.fendenix.tax.common.presentation.cd.items.expert.ETableRow;
import ch.fendenix.tax.common.presentation.cd.util.ControlReuseUtil;
import ch.fendenix.tax.common.presentation.cd.util.GuiUtil;
import ch.fendenix.tax.common.transfer.dto.ExpertDisplayInfoDTO;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Builds a row of an enhanced expert table: a composite, reused by the row's UID, on which the
 * row's items are placed freely with the zoom of the form.
 */
public class EnhancedTableRowBuilder extends AControlBuilder {

	private ITableRow row;

	private Composite composite;

	/**
	 * @param tableRow the row (an expert table row)
	 */
	public void init(ITableRow tableRow) {
		this.row = tableRow;
		this.composite = null;
	}

	@Override
	public void createControl() {
		// The cast requires an expert table row; any other ITableRow throws a ClassCastException
		// here.
		ETableRow eRow = (ETableRow) row;
		DisplayItemUniqueID id = row.getUID().appendLocal(".enhancedrow");
		ControlReuseUtil.CompositeAndControlReuseUtil cacru = controlReuseUtil.getCompositeAndControlReuseUtil(id);
		// On the first build nothing is registered under the id, so a white composite and a fresh
		// reuse util for it are made and registered as a pair; later builds take both back.
		if (cacru == null) {
			Composite created = new Composite(parent, SWT.NONE);
			created.setBackground(GuiUtil.getColorRegistry().get(GuiUtil.COLOR_WHITE));
			cacru = controlReuseUtil.addComposite(id, created, new ControlReuseUtil());
		}
		composite = cacru.getComposite();
		ControlReuseUtil rowReuseUtil = cacru.getControlReuseUtil();
		ControlPanelHolder holder = new ControlPanelHolder(composite, rowReuseUtil, eRow.getZoom());
		Director director = new Director();
		// The items are built between start and end of the row's own reuse util, so their UIDs are
		// looked up only inside this row.
		rowReuseUtil.start();
		for (ExpertDisplayInfoDTO.ItemDTO item : eRow.getItems()) {
			// The single director drops its builder after each createControl, so every init and
			// createControl pair stands alone. An unknown item gets a builder that builds nothing.
			director.init(ControlBuilderFactory.getInstance().createBuilder(item), holder);
			director.createControl();
		}
		rowReuseUtil.end();
	}

	@Override
	public @Nullable Control getControl() {
		return composite;
	}
}
