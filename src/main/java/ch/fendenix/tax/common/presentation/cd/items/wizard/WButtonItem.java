/*
 * Adapts a wizard button DTO to IButtonItem, mostly by forwarding each getter to the DTO held from
 * construction. Only two values are decided here: the enabled flag, derived from the DTO state,
 * and the background colour, chosen by the tableItem flag.
 */
package ch.fendenix.tax.common.presentation.cd.items.wizard;

import ch.fendenix.tax.common.engine.wizarddisplay.DisplayItemUniqueID;
import ch.fendenix.tax.common.presentation.cd.items.IButtonItem;
import ch.fendenix.tax.common.transfer.dto.WizardDisplayInfoDTO;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;

/**
 * Implementation of a {@link IButtonItem} for wizard items
 */
@SuppressWarnings("checkstyle:JavaNCSS")
public class WButtonItem extends AWizardItem implements IButtonItem {

	private final WizardDisplayInfoDTO.ButtonDTO item;
	/**
	 * Fixed at construction and read only by getBackgroundColor.
	 */
	private final boolean tableItem;

	public WButtonItem(WizardDisplayInfoDTO.ButtonDTO item, boolean tableItem) {
		this.item = item;
		this.tableItem = tableItem;
	}

	@Override
	public boolean isEnabled() {
		// Only state 11 disables the button; any other state, such as 12, leaves it enabled.
		return item.getState() != 11;
	}

	@Override
	public String getUri() {
		return item.getUri();
	}

	@Override
	public int getColspan() {
		return item.getColspan();
	}

	@Override
	public int getRowspan() {
		// Constant 0 whatever the DTO holds, unlike colspan, which comes from the DTO.
		return 0;
	}

	@Override
	public String getNameKey() {
		return item.getName();
	}

	@Override
	public @NonNull DisplayItemUniqueID getUID() {
		return item.getUniqueItemIdentifier();
	}

	@Override
	public String getCommandDmk() {
		return item.getDmk();
	}

	@Override
	public String getValueDmk() {
		return item.getDmkValue();
	}

	@Override
	public Image getIcon() {
		// The DTO's icon value is passed to the inherited getImage to get the SWT image.
		return getImage(item.getIcon());
	}

	@Override
	public @Nullable String getTarget() {
		return item.getTarget();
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
	public Color getBackgroundColor() {
		if (tableItem) {
			return WHITE;
		} else {
			return GREY_LIGHT;
		}
	}

	public WizardDisplayInfoDTO.ButtonDTO getItem() {
		return item;
	}

}
