/*
 * Presents a read-only text cell of an expert table as a value item, so it can use the value-item
 * display path while holding no editable value. Its text is produced on each call by building a
 * converter context from the controller's localization helper and the session's data model. Every
 * input-related method is either empty or returns null, an empty list or a fixed constant, and the
 * style is always disabled.
 */
package ch.fendenix.tax.common.presentation.cd.items.expert;

import ch.fendenix.tax.common.engine.wizarddisplay.items.Item;
import ch.fendenix.tax.common.presentation.cd.TaxmeController;
import ch.fendenix.tax.common.presentation.cd.items.IValueItem;
import ch.fendenix.tax.common.transfer.dto.ExpertDisplayInfoDTO;
import ch.fendenix.tax.common.transfer.dto.MessageItemDTO;
import ch.fendenix.tax.common.transfer.dto.OptionItemsDTO;
import ch.fendenix.tax.common.transfer.dto.convert.AbstractConverter;

import java.util.Collection;
import java.util.Collections;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Textfeld innerhalb einer Tabelle, parallel zum ETableTextItem
 *
 */
public class ELabelCellItem extends ETableCell<ExpertDisplayInfoDTO.TableDTO.LabelCellDTO> implements IValueItem {

    public ELabelCellItem(ExpertDisplayInfoDTO.TableDTO.LabelCellDTO cell, ExpertDisplayInfoDTO.TableDTO.ColumnDTO col, float zoom, ExpertDisplayInfoDTO.TableDTO.RowDTO row) {
        super(cell, col, zoom, row);
    }

    @Override
    public String getRenderedValue() {

        //TODO: Parameterize static for performance?
        TaxmeController ctrl = TaxmeController.getInstance();
        // A fresh context is built on each call, so the text follows the current locale and data
        // model; the third argument is passed as null.
        AbstractConverter.ConverterContext ctx = new AbstractConverter.ConverterContext(
            ctrl.getLocalizationHelper(),
            ctrl.getTmoCdSession().getDataModel(),
            null);

        return getCellRef().getText(ctx);
    }

    @Override
    public @Nullable AbstractConverter<?> getRendererAndInputValidator() {
        // Null means there is no converter here and no input validation for this cell.
        return null;
    }

    @Override
    public int getStyle() {
        //Weder getStatus noch getStyle muss man bei einem textfeld=label setzen
        return STYLE_DISABLED;
    }

    /**
     * A fixed state of 1, alongside the fixed disabled style.
     */
    @Override
    public int getState() {
        //Weder getStatus noch getStyle muss man bei einem textfeld=label setzen
        return 1;
    }

    @Override
    public @Nullable Object getValue() {
        // No raw value exists for a label cell; its text is available only through
        // getRenderedValue.
        return null;
    }

    @Override
    public @Nullable OptionItemsDTO getOptionItems() {
        return null;
    }

    /**
     * Default values and updates are ignored, so nothing entered for this cell reaches the model.
     */
    @Override
    public void setDefaultValue(String value) {
        //Leere (so wie gewunschen :-)
    }

    @Override
    public void update(String newValue) {
        // Leere
    }

    @Deprecated
    public boolean isDisplayAsLabel() {
        return true;
    }

    @Override
    public Collection<MessageItemDTO> getMessages() {
        // Returns the shared immutable empty list; callers must not add to it.
        return Collections.emptyList();
    }

    @Override
    public boolean hasBorder() {
        return false;
    }

    @Override
    public @Nullable String getShortHelpKey() {
        return null;
    }

    @Override
    public boolean isDynamicWidth() {
        // True, so the cell's width follows its text.
        return true;
    }

    @Override
    public Item.@Nullable Layout getLayout() {
        return null;
    }

    @Override
    @NonNull
    public String toString() {
        // Adds nothing of its own; the base string shows a null item and the cell DTO.
        return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)
            .appendSuper(super.toString())
            .build();
    }
}
