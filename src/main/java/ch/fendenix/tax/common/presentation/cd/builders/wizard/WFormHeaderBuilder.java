/*
 * Builds the bold, colored header label for a wizard form item and reuses a label already
 * registered under the item's identifier. init must run before createControl, which looks up or
 * creates the BorderedLabel and sets its colors and font only when it is new. The text is then
 * always recomputed from the header key and the item's label add-ons, so a reused label follows a
 * language change.
 */
package ch.fendenix.tax.common.presentation.cd.builders.wizard;

import ch.fendenix.tax.common.presentation.cd.Messages;
import ch.fendenix.tax.common.presentation.cd.TaxmeController;
import ch.fendenix.tax.common.presentation.cd.builders.common.AControlBuilder;
import ch.fendenix.tax.common.presentation.cd.util.GuiUtil;
import ch.fendenix.tax.common.presentation.cd.widgets.BorderedLabel;
import ch.fendenix.tax.common.transfer.dto.WizardDisplayInfoDTO;
import ch.fendenix.tax.common.transfer.dto.convert.AbstractConverter;
import ch.fendenix.tax.common.transfer.util.WizardLabelAddOnHelper;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;

/**
 * Builder that creates a form header label of specific type
 */
@SuppressWarnings("PublicInnerClass")
public class WFormHeaderBuilder extends AControlBuilder {

	private WizardDisplayInfoDTO.FormItemDTO formItemDTO;
	private BorderedLabel label;

	/**
	 * Init the builder with data before creating a control
	 *
	 * @param formDTO
	 * 		FormItemDTO
	 */
	public void init(final WizardDisplayInfoDTO.FormItemDTO formDTO) {
		this.formItemDTO = formDTO;
		// Cleared so getControl returns null until createControl runs for the new item.
		this.label = null;
	}

	/**
	 * @see ch.fendenix.tax.common.presentation.cd.builders.common.AControlBuilder#createControl()
	 */
	@Override
	public void createControl() {

		this.label =
			(BorderedLabel)controlReuseUtil.getControl(formItemDTO.getUniqueItemIdentifier());
		if (label == null) {

			this.label = new BorderedLabel(this.parent, 2, 1, 1, null, SWT.WRAP);
			controlReuseUtil.addControl(formItemDTO.getUniqueItemIdentifier(), label);

			// preset look and feel
			label.setBackground(GuiUtil.getColorRegistry().get(GuiUtil.COLOR_FORM_HEADER_BACKGROUND));
			label.setForeground(GuiUtil.getColorRegistry().get(GuiUtil.COLOR_FORM_HEADER_FOREGROUND));
			label.setFont(GuiUtil.getFontRegistry().getBold("font.header.form"));
		}
		//Also set text to old controls so that we can change languages parametrized texts
		final TaxmeController ctrl = TaxmeController.getInstance();
		final AbstractConverter.ConverterContext ctx = new AbstractConverter.ConverterContext(
			ctrl.getLocalizationHelper(), ctrl.getTmoCdSession().getDataModel(), null);
		// Add-ons are resolved against the current localization helper and session data model, and
		// the resulting values are passed to configurableTranslate with the header key.
		final Object[] replacedBy = WizardLabelAddOnHelper.getReplacements(formItemDTO.getLabelAddOns(),
			ctx);
		this.label
			.setText(Messages.configurableTranslate(formItemDTO.getHeader(), label.getNestedLabel(), replacedBy));
		// Stores the raw header key rather than the translated text, so the key stays available on
		// the control after translation.
		this.label.setData(formItemDTO.getHeader());
	}

	/**
	 * @see ch.fendenix.tax.common.presentation.cd.builders.common.AControlBuilder#getControl()
	 */
	@Override
	public Control getControl() {
		return label;
	}
}
