package ch.fendenix.tax.common.presentation.cd.items.wizard;

import ch.fendenix.tax.common.presentation.cd.items.common.AItem;
import ch.fendenix.tax.common.presentation.cd.util.OutputRenderer;
import ch.fendenix.tax.common.transfer.dto.WizardDisplayInfoDTO;

/**
 * Base of the wizard items.
 */
public abstract class AWizardItem extends AItem {

	/** One shared renderer for all wizard items. */
	private static final OutputRenderer RENDERER = new OutputRenderer();

	/**
	 * @param item the value item
	 * @return the value rendered for display, "" when there is none
	 */
	protected static String render(WizardDisplayInfoDTO.ItemItemDTO item) {
		// Every call goes to the one renderer that all wizard items share, and each call passes
		// the whole item.
		return RENDERER.render(item);
	}
}
