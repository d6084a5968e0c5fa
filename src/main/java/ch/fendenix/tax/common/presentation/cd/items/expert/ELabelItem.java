/*
 * Adapts a label DTO placed in a layout pane to the label-item interface. Its text is resolved on
 * each call against the controller's current localization and data model, and its font is scaled
 * by the zoom given at construction.
 */
package ch.fendenix.tax.common.presentation.cd.items.expert;

import ch.fendenix.tax.common.presentation.cd.TaxmeController;
import ch.fendenix.tax.common.presentation.cd.expertdisplay.ExpertGuiUtil;
import ch.fendenix.tax.common.presentation.cd.items.ILabelItem;
import ch.fendenix.tax.common.transfer.dto.ExpertDisplayInfoDTO;
import ch.fendenix.tax.common.transfer.dto.convert.AbstractConverter;

import org.eclipse.swt.graphics.Font;

/**
 * Ein "label" innerhalb eines layoutPane
 */
public class ELabelItem extends AExpertItem<ExpertDisplayInfoDTO.LabelDTO, ExpertDisplayInfoDTO.TableDTO.CellDTO> implements ILabelItem {

    private final ExpertDisplayInfoDTO.LabelDTO item;

    public ELabelItem(ExpertDisplayInfoDTO.LabelDTO item, float zoom) {
        super(item, zoom);
        this.item = item;
    }

    @Override
    public String getText() {
        // Built the same way as in the label cell, so the text follows the current locale and data
        // model at each call.
        TaxmeController ctrl = TaxmeController.getInstance();
        AbstractConverter.ConverterContext ctx = new AbstractConverter.ConverterContext(
            ctrl.getLocalizationHelper(),
            ctrl.getTmoCdSession().getDataModel(),
            null);

        return item.getText(ctx);
    }

    @Override
    public boolean isMoveToForeground() {
        // True, so the label is painted above other elements on redraw.
        return true;
    }

    @Override
    public Font getFont() {
        // Passing the zoom lets ExpertGuiUtil scale the font size together with the item's bounds.
        return ExpertGuiUtil.getFont(item.getFont(), getZoom());
    }

    @Override
    public String getAlign() {
        return item.getAlignmentString();
    }

    @Override
    public String getDigest() {
        // The digest is the DTO's string form, so it changes whenever any field in that form
        // changes.
        return item.toString();
    }

    public ExpertDisplayInfoDTO.LabelDTO getItem() {
        return item;
    }
}
