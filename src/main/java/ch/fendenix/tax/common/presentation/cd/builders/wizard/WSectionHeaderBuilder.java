/*
 * Creates or updates one column header label inside a section grid, using the colspan and the
 * summed width that the section builder passed to init. The label is reused when one is already
 * registered under the header's unique identifier, and only a newly created label gets its
 * background and bold font. The text comes from the header DTO rendered with the current data
 * model. If that fails, the header name is translated without arguments instead. The foreground
 * colour depends on the header's state.
 */
package ch.fendenix.tax.common.presentation.cd.builders.wizard;

import ch.fendenix.tax.common.presentation.cd.Messages;
import ch.fendenix.tax.common.presentation.cd.TaxmeController;
import ch.fendenix.tax.common.presentation.cd.builders.common.AControlBuilder;
import ch.fendenix.tax.common.presentation.cd.util.GuiUtil;
import ch.fendenix.tax.common.presentation.cd.widgets.BorderedLabel;
import ch.fendenix.tax.common.transfer.dto.WizardDisplayInfoDTO;
import ch.fendenix.tax.common.transfer.dto.convert.AbstractConverter;
import ch.fendenix.tax.common.transfer.failure.FormRendererException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Control;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WSectionHeaderBuilder extends AControlBuilder {

	private static final Logger LOG = LoggerFactory.getLogger(WSectionHeaderBuilder.class);

	private WizardDisplayInfoDTO.HeaderItemDTO headerItemDTO;

	private BorderedLabel label;

	private Integer width;

	/**
	 * width is the sum of the spanned column widths, or null when the header spans a column with
	 * no fixed width.
	 */
	public void init(WizardDisplayInfoDTO.HeaderItemDTO headerDTO, Integer width) {
		headerItemDTO = headerDTO;
		label = null;
		this.width = width;
	}

	@Override
	public void createControl() {
		label = (BorderedLabel) controlReuseUtil.getControl(headerItemDTO.getUniqueItemIdentifier());
		if (label == null) {
			label =
				new BorderedLabel(parent, 2, 1, headerItemDTO.getColspan(), width,
				SWT.WRAP);
			controlReuseUtil.addControl(headerItemDTO.getUniqueItemIdentifier(), label);
			label.setBackground(GuiUtil.getColorRegistry().get(GuiUtil.COLOR_SECTION_HEADERS_BACKGROUND));
			label.setFont(GuiUtil.getFontRegistry().getBold("font.header.section"));
		}

		final String key = headerItemDTO.getName();
		// Resolving the header text can throw FormRendererException, for example while resolving
		// its add-ons; the error is logged and the header is still given a label.
		try {
			final TaxmeController ctrl = TaxmeController.getInstance();
			final AbstractConverter.ConverterContext ctx =
				new AbstractConverter.ConverterContext(ctrl.getLocalizationHelper(), ctrl.getTmoCdSession().getDataModel(), null);
			label.setText(headerItemDTO.getText(ctx));
		} catch (FormRendererException e) {
			LOG.error("could not retrieve header-addons for header " + key, e);
			// The fallback translates the header name with no replacement arguments.
			label.setText(Messages.configurableTranslate(key, label.getNestedLabel(), new Object[0]));
		}
		label.setData(headerItemDTO.getName());
		// State 11 selects the transparent foreground colour; every other state uses the normal
		// one.
		final boolean isTransparent = headerItemDTO.getState() == 11;
		final Color foreground =
			isTransparent ? GuiUtil.getColorRegistry().get(GuiUtil.COLOR_SECTION_HEADERS_FOREGROUND_TRANSPARENT)
				: GuiUtil.getColorRegistry().get(GuiUtil.COLOR_SECTION_HEADERS_FOREGROUND);
		label.setForeground(foreground);
	}

	@Override
	public Control getControl() {
		return label;
	}

}
