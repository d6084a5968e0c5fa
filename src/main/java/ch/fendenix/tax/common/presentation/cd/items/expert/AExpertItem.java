/*
 * Common base for expert-display items. Each item is backed either by a whole item DTO or by a
 * single table-cell DTO, and the other reference is left null. The constructor used decides which
 * one; UID, bounds and background colour then branch on whichever reference is set. Subclasses
 * reach the DTOs through getItemRef and getCellRef. One shared OutputRenderer turns value DTOs
 * into display text, and the stored zoom is passed to the DTO geometry getters.
 */
package ch.fendenix.tax.common.presentation.cd.items.expert;

import ch.fendenix.tax.common.engine.wizarddisplay.DisplayItemUniqueID;
import ch.fendenix.tax.common.presentation.cd.expertdisplay.ExpertGuiUtil;
import ch.fendenix.tax.common.presentation.cd.items.IItem;
import ch.fendenix.tax.common.presentation.cd.items.common.AItem;
import ch.fendenix.tax.common.presentation.cd.util.OutputRenderer;
import ch.fendenix.tax.common.transfer.dto.ColorDTO;
import ch.fendenix.tax.common.transfer.dto.ExpertDisplayInfoDTO;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Rectangle;

public abstract class AExpertItem<
    IDTO extends ExpertDisplayInfoDTO.ItemDTO,
    CDTO extends ExpertDisplayInfoDTO.TableDTO.CellDTO
    > extends AItem implements IItem {

    /**
     * Static, so all expert items share one renderer instance.
     */
    private static final OutputRenderer RENDERER = new OutputRenderer();

    private final IDTO item;
    private final CDTO cell;
    private final float zoom;

    @Override
    public String toString() {
        return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)
            .append(item)
            .append(cell)
            .build();
    }

    /**
     * Item-backed: bounds and background colour come from the item DTO.
     */
    protected AExpertItem(IDTO item, float zoom) {
        this.item = item;
        cell = null;
        this.zoom = zoom;
    }

    /**
     * Cell-backed: getBounds and getBackgroundColor both return null, since each reads only the
     * item DTO.
     */
    protected AExpertItem(CDTO cell, float zoom) {
        this.item = null;
        this.cell = cell;
        this.zoom = zoom;
    }

    /**
     * Spans are fixed at 0 for every expert item; placement comes from getBounds instead.
     */
    @Override
    public int getRowspan() {
        return 0;
    }

    @Override
    public int getColspan() {
        return 0;
    }

    @Override
    public @Nullable Color getBackgroundColor() {
        if (item != null) {
            return getColor(item.getBgColor());
        } else {
            return null;
        }
    }

    @Override
    public @Nullable Color getForegroundColor() {
        return null;
    }

    /**
     * The item wins when set; the exception is reached only when the chosen constructor was given
     * null.
     */
    @Override
    public @NonNull DisplayItemUniqueID getUID() {
        if (item != null) {
            return item.getUniqueItemIdentifier();
        } else if (cell != null){
            return cell.getUniqueItemIdentifier();
        } else {
            throw new IllegalStateException("Either item or cell must be != null");
        }
    }

    @Override
    public @Nullable Rectangle getBounds()  {
        if (item == null) {
            return null;
        } else {
            // The DTO scales each coordinate by the zoom stored at construction, so the same DTO
            // yields different rectangles at different zoom levels.
            int x = item.getX(zoom);
            int y = item.getY(zoom);
            int width = item.getWidth(zoom);
            int height = item.getHeight(zoom);

            return new Rectangle(x, y, width, height);
        }
    }

    /**
     * A null ColorDTO gives null, meaning no explicit colour; otherwise ExpertGuiUtil turns it
     * into an SWT Color.
     */
    protected @Nullable Color getColor(ColorDTO color) {
        if (color == null) {
            return null;
        } else {
            return ExpertGuiUtil.getColor(color);
        }
    }

    protected static String render(ExpertDisplayInfoDTO.ValueItemDTO item) {
        return RENDERER.render(item);
    }

    protected static String render(
        ExpertDisplayInfoDTO.TableDTO.ColumnDTO col,
        ExpertDisplayInfoDTO.TableDTO.ValueCellDTO cell
    ) {
        return RENDERER.render(col, cell);
    }

    protected float getZoom() {
        return zoom;
    }

    protected IDTO getItemRef() {
        return item;
    }

    protected CDTO getCellRef() {
        return cell;
    }
}
