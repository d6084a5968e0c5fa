package ch.fendenix.tax.common.presentation.cd.action.menu;

import ch.fendenix.tax.common.presentation.cd.Messages;
import ch.fendenix.tax.common.presentation.cd.TaxmeConfig;
import ch.fendenix.tax.common.presentation.cd.TaxmeController;
import ch.fendenix.tax.common.presentation.cd.TaxmeLauncher;
import ch.fendenix.tax.common.presentation.cd.util.DialogUtil;
import ch.fendenix.tax.common.presentation.cd.util.GuiUtil;

import java.util.Arrays;

import org.eclipse.jface.action.ControlContribution;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Toolbar item (with {@code window.show.fontsize.menu=true}) to choose the base font size; after
 * a confirmation the application restarts with the new size.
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
		// If the configured size is not one of SIZES, no entry is selected.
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
				int inUse = TaxmeConfig.getInt("font.size", GuiUtil.FONT_SIZE_DEFAULT);
				// The index is -1 when nothing is selected, and choosing the size in use does
				// nothing. SIZES must stay sorted in ascending order, because the reset below uses
				// a binary search on it.
				if (index >= 0 && SIZES[index] != inUse && !setFontSize(SIZES[index])) {
					// not restarted: the combo shows the size in use again
					combo.select(Arrays.binarySearch(SIZES, inUse));
				}
			}
		});
		return combo;
	}

	/**
	 * Asks for confirmation and restarts with the new size, as Extras &gt; Font size does.
	 *
	 * @return true if the application restarts
	 */
	private static boolean setFontSize(final int size) {
		// The restart confirmation reuses the message of the language change.
		if (!DialogUtil.showConfirmDialog("message.language.change")) {
			return false;
		}
		TaxmeController.getInstance().restart();
		// the fonts are replaced only once the window is gone (a cancelled save question keeps it)
		if (TaxmeLauncher.isRestart()) {
			GuiUtil.setFontSize(size);
		}
		// The size is set and true is returned only when the restart goes ahead.
		return TaxmeLauncher.isRestart();
	}
}
