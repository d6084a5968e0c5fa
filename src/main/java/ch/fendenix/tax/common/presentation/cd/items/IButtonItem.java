package ch.fendenix.tax.common.presentation.cd.items;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.eclipse.swt.graphics.Image;

/**
 * A clickable button that can open a URI and/or send command and value dmk references.
 */
public interface IButtonItem extends IItem {

    String getNameKey();

    Image getIcon();

    String getUri();

    boolean isEnabled();

    String getCommandDmk();

    String getValueDmk();

    /**
     * Leibets gonnte das mal nützlich sein (_top, _blank)
     * für url in Broser öffnen.
     */
    @Nullable String getTarget();

    /**
     * A null width or height leaves the size to the layout.
     */
    @Nullable Integer getWidth();

    @Nullable Integer getHeight();
}
