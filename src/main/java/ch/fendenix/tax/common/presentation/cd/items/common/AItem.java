package ch.fendenix.tax.common.presentation.cd.items.common;

import ch.fendenix.tax.common.presentation.cd.TaxmeController;
import ch.fendenix.tax.common.presentation.cd.items.IItem;
import ch.fendenix.tax.common.presentation.cd.util.GuiUtil;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;

/**
 * Base of the wizard and expert items: shared colours, icon lookup and the defaults of
 * {@link IItem}.
 */
public abstract class AItem implements IItem {

	/**
	 * These colours are fetched once, when the class is loaded, so the colour registry must be
	 * ready before the first item class is used.
	 */
	protected static final Color BLACK = GuiUtil.getColorRegistry().get(GuiUtil.COLOR_BLACK);

	protected static final Color WHITE = GuiUtil.getColorRegistry().get(GuiUtil.COLOR_WHITE);

	protected static final Color YELLOW = GuiUtil.getColorRegistry().get(GuiUtil.COLOR_YELLOW);

	protected static final Color RED = GuiUtil.getColorRegistry().get(GuiUtil.COLOR_RED);

	protected static final Color GREY_LIGHT = GuiUtil.getColorRegistry().get(GuiUtil.COLOR_GREY_LIGHT);

	/**
	 * Looks the image up in the image registry, by registry key or else by file name in the icon
	 * directory (the file is then kept in the registry).
	 *
	 * @param name registry key or icon file name
	 * @return the image, or null for an empty name or an image that cannot be read
	 */
	protected @Nullable Image getImage(@Nullable String name) {
		// An empty name can be neither a registry key nor a file name, so it gives null straight
		// away.
		if (name == null || name.isEmpty()) {
			return null;
		}
		Image img = GuiUtil.getImageRegistry().get(name);
		// The image is not yet registered, so it is loaded from the icon source; the registry is
		// passed along so that the loaded image is kept there.
		if (img == null) {
			img = GuiUtil.getImage(TaxmeController.getInstance().getIconSource(), name, GuiUtil.getImageRegistry());
		}
		return img;
	}

	/**
	 * Defaults: not moved to the foreground, no colours of its own and no bounds; subclasses
	 * override what they set.
	 */
	@Override
	public boolean isMoveToForeground() {
		return false;
	}

	@Override
	public @Nullable Color getBackgroundColor() {
		return null;
	}

	@Override
	public @Nullable Color getForegroundColor() {
		return null;
	}

	@Override
	public @Nullable Rectangle getBounds() {
		return null;
	}
}
