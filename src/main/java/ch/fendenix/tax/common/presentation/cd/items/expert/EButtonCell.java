/*
 * Adapts a button cell DTO from an expert-display table to the button-item interface, so it can be
 * handled like a standalone button. Name key, URI, command and value identifiers and the icon are
 * read straight from the cell DTO through getCellRef. Target, width and height are always null for
 * a cell.
 */
package ch.fendenix.tax.common.presentation.cd.items.expert;

import ch.fendenix.tax.common.engine.wizarddisplay.DisplayItemUniqueID;
import ch.fendenix.tax.common.presentation.cd.items.IButtonItem;
import ch.fendenix.tax.common.transfer.dto.ExpertDisplayInfoDTO;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.eclipse.swt.graphics.Image;

/**
 * Button als Zelle innerhalb einer Tabelle.
 */
public class EButtonCell extends ETableCell<ExpertDisplayInfoDTO.TableDTO.ButtonCellDTO> implements IButtonItem {

    public EButtonCell(
        ExpertDisplayInfoDTO.TableDTO.ButtonCellDTO cell,
        ExpertDisplayInfoDTO.TableDTO.ColumnDTO col, float zoom, ExpertDisplayInfoDTO.TableDTO.RowDTO row) {
        super(cell, col, zoom, row);
    }

    @Override
    public String getUri() {
        return getCellRef().getUri();
    }

    @Override
    public String getNameKey() {
        return getCellRef().getKey();
    }

    @Override
    public boolean isEnabled() {
        // A cell without a command item counts as enabled.
        if (getCellRef().getCommandItem() != null) {
            // state 11 marks a disabled command
            return getCellRef().getCommandItem().getState() != 11;
        }else {
            return true;
        }
    }

    @Override
    public @NonNull DisplayItemUniqueID getUID() {
        // Reads the UID directly from the cell DTO instead of going through the item-or-cell
        // branching of the base class.
        return getCellRef().getUniqueItemIdentifier();
    }

    @Override
    public String getCommandDmk() {
        return getCellRef().getCommandDmk();
    }

    @Override
    public String getValueDmk() {
        return getCellRef().getValueDmk();
    }

    @Override
    public @Nullable String getTarget() {
        return null;
    }

    @Override
    public Image getIcon() {
        // The icon reference from the DTO is passed to the inherited getImage, which turns it into
        // an SWT Image.
        return getImage(
            getCellRef().getIcon());
    }

    @Override
    public @Nullable Integer getWidth() {
        return null;
    }

    @Override
    public @Nullable Integer getHeight() {
        return null;
    }

    /**
     * Gives callers the raw DTO for fields that IButtonItem does not expose.
     */
    public ExpertDisplayInfoDTO.TableDTO.ButtonCellDTO getItem() {
        return getCellRef();
    }
}
