package ch.fendenix.tax.common.presentation.cd.builders.wizard;

import ch.fendenix.tax.common.presentation.cd.builders.common.ButtonBuilder;
import ch.fendenix.tax.common.presentation.cd.items.wizard.WButtonItem;
import ch.fendenix.tax.common.transfer.dto.WizardDisplayInfoDTO;

/**
 * Builds the button of a wizard form or section.
 */
public class WButtonBuilder extends ButtonBuilder {

	/**
	 * @param buttonDTO the button to build
	 */
	public void init(WizardDisplayInfoDTO.ButtonDTO buttonDTO) {
		// Wraps the wizard DTO in a button item, so the build follows ButtonBuilder.
		init(new WButtonItem(buttonDTO, false));
	}
}
