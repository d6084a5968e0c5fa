package ch.fendenix.tax.common.presentation.cd.builders.wizard;

import ch.fendenix.tax.common.presentation.cd.Messages;
import ch.fendenix.tax.common.presentation.cd.TaxmeController;
import ch.fendenix.tax.common.presentation.cd.builders.common.AControlBuilder;
import ch.fendenix.tax.common.presentation.cd.util.GuiUtil;
import ch.fendenix.tax.common.presentation.cd.util.OsSupport;
import ch.fendenix.tax.common.presentation.cd.util.TaxmeConfigurator;
import ch.fendenix.tax.common.presentation.cd.widgets.BorderedLabel;
import ch.fendenix.tax.common.transfer.dto.WizardDisplayInfoDTO;
import ch.fendenix.tax.common.transfer.dto.convert.AbstractConverter;
import ch.fendenix.tax.common.transfer.util.WizardLabelAddOnHelper;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;

/**
 * Builder that creates a label of specific type
 */
@SuppressWarnings("PublicInnerClass")
public class WLabelBuilder extends AControlBuilder {

	private WizardDisplayInfoDTO.LabelItemDTO labelItemDTO;
	private BorderedLabel label;
	/**
	 * May be null; it is passed on to BorderedLabel as is.
	 */
	private Integer width;

	/**
	 * Init the builder with data before creating a control
	 *  @param labelDTO
	 *            LabelItemDTO
	 * @param width
	 *            width of the label, may be null
	 */
	public void init(final WizardDisplayInfoDTO.LabelItemDTO labelDTO, final Integer width) {
		this.labelItemDTO = labelDTO;
		this.width = width;
		// Width and item are replaced together, and the cleared label makes the next createControl
		// look it up or build it again.
		this.label = null;
	}

	/**
	 * @see ch.fendenix.tax.common.presentation.cd.builders.common.AControlBuilder#createControl()
	 */
	@Override
	public void createControl() {
		// Reuse lookup; when a label is reused, the width, colspan, alignment and colors given to
		// this init are not applied.
		this.label = (BorderedLabel)controlReuseUtil.getControl(labelItemDTO.getUniqueItemIdentifier());
		if (label == null) {

			this.label =
					new BorderedLabel(this.parent, 2, OsSupport.isMacOs() ? 6 : 1, labelItemDTO.getColspan(), this.width, SWT.WRAP);
			controlReuseUtil.addControl(labelItemDTO.getUniqueItemIdentifier(), label);
			// preset look and feel
			label.setBackground(GuiUtil.getColorRegistry().get(GuiUtil.COLOR_SECTION_LABEL_BACKGROUND));
			label.setFont(GuiUtil.getFontRegistry().get("font.normal"));
			String align = labelItemDTO.getAlign();
			if(align == null) {
				// When the item sets no alignment, the configured default alignment is used.
				align = TaxmeConfigurator.getDefaultLabelAlignment();
			}
			label.setAlignment(align);

			if (labelItemDTO.getForegroundColor() != null) {
				// An item color is looked up by name in the color registry; without one, the
				// section label default color is used.
				label.setForeground(GuiUtil.getColorRegistry().get(labelItemDTO.getForegroundColor()));
			} else {
				label.setForeground(GuiUtil.getColorRegistry().get(GuiUtil.COLOR_SECTION_LABEL_FOREGROUND));
			}
		}
		// which text to take as key. Normally this is for uppercase constructs = section names
		String key = labelItemDTO.getName().toString();
		//Also set text to old controls so that we can change languages parametrized texts
		final TaxmeController ctrl = TaxmeController.getInstance();
		final AbstractConverter.ConverterContext ctx = new AbstractConverter.ConverterContext(
			ctrl.getLocalizationHelper(), ctrl.getTmoCdSession().getDataModel(), null);
		final Object[] replacedBy = WizardLabelAddOnHelper.getReplacements(labelItemDTO.getLabelAddOns(),
			ctx);
		// Translated on every call so reused labels follow language changes and add-on values.
		this.label.setText(Messages.configurableTranslate(key, label.getNestedLabel(), replacedBy));
		// The untranslated name is kept as data, the same key that was used for translation.
		this.label.setData(labelItemDTO.getName().toString());
	}

	/**
	 * @see ch.fendenix.tax.common.presentation.cd.builders.common.AControlBuilder#getControl()
	 */
	@Override
	public Control getControl() {
		return label;
	}
}
