/*
 * Adapts a standalone expert-display button DTO to the button-item interface, reading each
 * property straight from that DTO. The button is enabled unless its state is 11, and it is always
 * drawn in the foreground.
 */
package ch.fendenix.tax.common.presentation.cd.items.expert;

import ch.fendenix.tax.common.presentation.cd.items.IButtonItem;
import ch.fendenix.tax.common.transfer.dto.ExpertDisplayInfoDTO;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.eclipse.swt.graphics.Image;

public class EButtonItem extends AExpertItem<ExpertDisplayInfoDTO.ButtonDTO, ExpertDisplayInfoDTO.TableDTO.CellDTO> implements IButtonItem {

    /**
     * The same DTO the base class holds, kept here with its concrete type so ButtonDTO-specific
     * getters need no cast.
     */
    private final ExpertDisplayInfoDTO.ButtonDTO item;

    public EButtonItem(ExpertDisplayInfoDTO.ButtonDTO item, float zoom) {
        super(item, zoom);
        this.item = item;
    }

    @Override
    public String getUri() {
        return item.getUri();
    }

    @Override
    public String getNameKey() {
        return item.getKey();
    }

    @Override
    public boolean isEnabled() {
        // state 11 marks a disabled button
        return item.getState() != 11;
    }

    @Override
    public String getCommandDmk() {
        return item.getCommandDmk();
    }

    @Override
    public String getValueDmk() {
        return item.getValueDmk();
    }

    @Override
    public @Nullable String getTarget() {
        // Target, width and height are passed through unchanged and may be null.
        return item.getTarget();
    }

    @Override
    public Image getIcon() {
        // The DTO's icon reference goes through the inherited getImage, as in the table-cell
        // button.
        return getImage(
            item.getIcon());
    }

    @Override
    public @Nullable Integer getWidth() {
        return item.getWidth();
    }

    @Override
    public @Nullable Integer getHeight() {
        return item.getHeight();
    }

    @Override
    public boolean isMoveToForeground() {
        // Returns true, so the button is painted after the other elements and stays visible above
        // them on redraw.
        return true;
    }

    public ExpertDisplayInfoDTO.ButtonDTO getItem() {
        return item;
    }
}
