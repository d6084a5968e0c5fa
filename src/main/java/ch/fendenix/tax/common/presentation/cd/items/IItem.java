package ch.fendenix.tax.common.presentation.cd.items;

import ch.fendenix.tax.common.engine.wizarddisplay.DisplayItemUniqueID;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Rectangle;

/**
 * Common contract for every displayable item: identity, grid span, colors and optional absolute
 * bounds.
 */
public interface IItem {

    @NonNull DisplayItemUniqueID getUID();

    /**
     * Indicates if the Element will be moved to the Foreground. That
     * means it is drawn arount the last Element on Paint/Redraw
     */
    boolean isMoveToForeground();

    int getColspan();

    int getRowspan();

    /**
     * Liefert null als default
     */
    @Nullable
    Color getBackgroundColor();

    /**
     * Liefert null als default
     */
    @Nullable
    Color getForegroundColor();

    /**
     * Null when the item has no absolute position and is laid out by the grid instead.
     */
    @Nullable
    Rectangle getBounds();

}
