/*
 * Builds or reuses a wrapping styled-text label for a wizard label DTO, keyed in the parent's
 * reuse util by the DTO's unique item identifier. Font, background, alignment and foreground are
 * set only when the label is first made, so a reused label keeps its first look. Each
 * createControl then sets the text again. init clears the label left from the previous build.
 */
package ch.fendenix.tax.common.presentation.cd.builders.wizard;

import ch.fendenix.tax.common.presentation.cd.builders.common.AControlBuilder;
import ch.fendenix.tax.common.presentation.cd.util.GuiUtil;
import ch.fendenix.tax.common.presentation.cd.util.TaxmeConfigurator;
import ch.fendenix.tax.common.presentation.cd.widgets.BorderedLabelStyledText;
import ch.fendenix.tax.common.transfer.dto.WizardDisplayInfoDTO;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Control;

/**
 * Builds a text of a wizard form that spans the whole width (may hold simple html), reused by the
 * label's UID.
 */
public class WFormLabelBuilder extends AControlBuilder {

	private WizardDisplayInfoDTO.LabelItemDTO labelDTO;

	private BorderedLabelStyledText label;

	/**
	 * @param labelItemDTO the label
	 */
	public void init(WizardDisplayInfoDTO.LabelItemDTO labelItemDTO) {
		this.labelDTO = labelItemDTO;
		this.label = null;
	}

	@Override
	public void createControl() {
		label = (BorderedLabelStyledText) controlReuseUtil.getControl(labelDTO.getUniqueItemIdentifier());
		if (label == null) {
			label = new BorderedLabelStyledText(parent, 2, 1, 1, null, SWT.WRAP);
			controlReuseUtil.addControl(labelDTO.getUniqueItemIdentifier(), label);
			label.setBackground(GuiUtil.getColorRegistry().get(GuiUtil.COLOR_WHITE));
			label.setFont(GuiUtil.getFontRegistry().get("font.normal"));
			// An align from the DTO wins over the configured default. "center" and "right" match
			// in any letter case; any other value, null included, aligns left.
			String align = labelDTO.getAlign() != null ? labelDTO.getAlign() : TaxmeConfigurator.getDefaultLabelAlignment();
			if ("center".equalsIgnoreCase(align)) {
				label.setAlignment(GridData.CENTER);
			} else if ("right".equalsIgnoreCase(align)) {
				label.setAlignment(GridData.END);
			} else {
				label.setAlignment(GridData.BEGINNING);
			}
			// A DTO without a foreground color key falls back to the section label color of the
			// registry.
			label.setForeground(GuiUtil.getColorRegistry().get(labelDTO.getForegroundColor() != null
				? labelDTO.getForegroundColor() : GuiUtil.COLOR_SECTION_LABEL_FOREGROUND));
		}
		// Runs for new and reused labels alike, so changed text shows without making a new label.
		label.setText(labelDTO);
	}

	@Override
	public @Nullable Control getControl() {
		return label;
	}
}
