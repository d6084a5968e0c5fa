/*
 * Turns each navigation item into a tree row: getText passes the title through
 * Messages.configurableTranslate, and getImage asks GuiUtil for the image of the item's state. Any
 * other element gets an empty text and no image.
 */
package ch.fendenix.tax.common.presentation.cd.wizard;

import ch.fendenix.tax.common.presentation.cd.Messages;
import ch.fendenix.tax.common.presentation.cd.util.GuiUtil;
import ch.fendenix.tax.common.transfer.dto.WizardDisplayInfoDTO;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

/**
 * Labels of the wizard navigation tree: the translated title and the state icon (greyed for pages
 * that cannot be opened).
 */
public class TreeLabelProvider extends LabelProvider {

	@Override
	public String getText(Object element) {
		if (element instanceof WizardDisplayInfoDTO.NavigationsItemDTO) {
			String title = ((WizardDisplayInfoDTO.NavigationsItemDTO) element).getTitle();
			// A missing title becomes an empty label instead of being passed to the translation.
			return title == null ? "" : Messages.configurableTranslate(title);
		}
		return "";
	}

	@Override
	public @Nullable Image getImage(Object element) {
		if (element instanceof WizardDisplayInfoDTO.NavigationsItemDTO) {
			int state = ((WizardDisplayInfoDTO.NavigationsItemDTO) element).getState();
			// The second argument is true for every state except 11.
			return GuiUtil.createStateImage(state, state != 11);
		}
		return null;
	}
}
