package ch.fendenix.tax.common.presentation.cd.action.menu;

import ch.fendenix.tax.common.presentation.cd.Messages;
import ch.fendenix.tax.common.presentation.cd.Taxme;
import ch.fendenix.tax.common.presentation.cd.TaxmeConfig;
import ch.fendenix.tax.common.presentation.cd.TaxmeController;
import ch.fendenix.tax.common.presentation.cd.util.GuiUtil;

import org.eclipse.jface.action.ControlContribution;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Toolbar item (with {@code window.show.fontsize.menu=true}) to choose the base font size; the
 * window content is rebuilt with the new size.
 */
public class FontSizeContributionItem extends ControlContribution {

	/** The sizes offered. */
	private static final int[] SIZES = { 7, 8, 9, 10, 11, 12, 14 };

	/**
	 * Creates the item.
	 */
	public FontSizeContributionItem() {
		super("font.size");
	}

	@Override
	protected Control createControl(final Composite parent) {
		final Combo combo = new Combo(parent, SWT.READ_ONLY | SWT.DROP_DOWN);
		combo.setToolTipText(Messages.configurableTranslate("menu.util.fontsize"));
		int current = TaxmeConfig.getInt("font.size", GuiUtil.FONT_SIZE_DEFAULT);
		for (int i = 0; i < SIZES.length; i++) {
			combo.add(Integer.toString(SIZES[i]));
			if (SIZES[i] == current) {
				combo.select(i);
			}
		}
		combo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				int index = combo.getSelectionIndex();
				if (index >= 0) {
					setFontSize(SIZES[index]);
				}
			}
		});
		return combo;
	}

	private static void setFontSize(final int size) {
		TaxmeController ctrl = TaxmeController.getInstance();
		Taxme app = ctrl.getApp();
		// the panels are disposed before their fonts are
		app.saveConfiguration();
		app.getCompositeManager().disposeComposites();
		GuiUtil.setFontSize(size);
		app.rebuild();
		ctrl.refresh(true);
	}
}
