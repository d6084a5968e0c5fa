/*
 * Adapts a wizard value item DTO to IValueItem, forwarding value, layout, option and message data
 * to the DTO and deriving display styling. The constructor fixes a style once from the readonly
 * flag and state, and getForegroundColor, getBackgroundColor and getFont branch on that style and
 * on the tableItem flag to pick entries from the GuiUtil colour and font registries. Values reach
 * the DTO two ways: setDefaultValue converts the text and stores it directly, while update hands
 * the text and DTO to a new ValidateAction.
 */
package ch.fendenix.tax.common.presentation.cd.items.wizard;

import ch.fendenix.tax.common.engine.wizarddisplay.DisplayItemUniqueID;
import ch.fendenix.tax.common.engine.wizarddisplay.items.Item;
import ch.fendenix.tax.common.presentation.cd.TaxmeController;
import ch.fendenix.tax.common.presentation.cd.action.ValidateAction;
import ch.fendenix.tax.common.presentation.cd.items.IValueItem;
import ch.fendenix.tax.common.presentation.cd.util.GuiUtil;
import ch.fendenix.tax.common.presentation.cd.util.OsSupport;
import ch.fendenix.tax.common.transfer.dto.MessageItemDTO;
import ch.fendenix.tax.common.transfer.dto.OptionItemsDTO;
import ch.fendenix.tax.common.transfer.dto.WizardDisplayInfoDTO;
import ch.fendenix.tax.common.transfer.dto.convert.AbstractConverter;

import java.util.Collection;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of a {@link IValueItem} for wizard items
 */
@SuppressWarnings("checkstyle:JavaNCSS")
public class WValueItem extends AWizardItem implements IValueItem {

	private static final Logger LOG = LoggerFactory.getLogger(WValueItem.class);

	private final WizardDisplayInfoDTO.ItemItemDTO item;
	/**
	 * Set only in the constructor, so later readonly or state changes on the DTO do not alter the
	 * style or the colours and font that depend on it.
	 */
	private int style;
	private final boolean tableItem;


	public WValueItem(WizardDisplayInfoDTO.ItemItemDTO item, boolean tableItem) {
		this.item = item;
		this.tableItem = tableItem;
		this.style = STYLE_ENABLED; // normal

		// Readonly wins over state: a readonly item with state 11 or higher still gets
		// STYLE_DISABLED, never STYLE_TRANSPARENT.
		if (item.getReadonly()) {
			this.style = STYLE_DISABLED; // readonly
		} else if (item.getState() >= 11) {
			this.style = STYLE_TRANSPARENT; // transparent
		}
	}

	@Override
	public @Nullable Object getValue() {
		return item.getValue();
	}

	@Override
	public String getRenderedValue() {
		// Rendering is done by the inherited render on the whole DTO.
		return render(item);
	}

	@Override
	public AbstractConverter<?> getRendererAndInputValidator() {
		return item.getRendererAndInputValidator();
	}

	@Override
	public int getStyle() {
		return this.style;
	}

	@Override
	public int getColspan() {
		return item.getColspan();
	}

	@Override
	public int getRowspan() {
		return item.getRowspan();
	}

	@Override
	public String getAlign() {
		return item.getAlign();
	}

	@Override
	public int getMaxLength() {
		return item.getMaxlength();
	}

	@Override
	public @Nullable String getRegularExpression() {
		// The pattern comes from the converter; with no converter there is none and null is
		// returned.
		if (item.getRendererAndInputValidator() != null) {
			return item.getRendererAndInputValidator().getUserInputRegExpPattern();
		}
		return null;
	}

	@Override
	public int calcLength(String input) {
		if (item.getRendererAndInputValidator() != null) {
			return item.getRendererAndInputValidator().calcLength(input);
		}
		// Without a converter the length is the character count: "abc" gives 3 and null gives 0.
		return input == null ? 0 : input.length();
	}

	@Override
	public boolean isValidateIfLeftEmpty() {
		return item.isValidateIfLeftEmpty();
	}

	@Override
	public int getState() {
		return item.getState();
	}

	@Override
	public @Nullable OptionItemsDTO getOptionItems() {
		return item.getOptionItems();
	}

	@Override
	public void setDefaultValue(String value) {
		// With a converter, the text is parsed with the item's option items and a context keyed by
		// the item's data model key; a ConvertException is logged and the DTO value stays as it
		// was. Without one the raw string is stored. Neither path goes through ValidateAction,
		// unlike update.
		AbstractConverter<?> conv = item.getRendererAndInputValidator();
		if (conv != null) {
			try {
				TaxmeController ctrl = TaxmeController.getInstance();
				AbstractConverter.ConverterContext ctx = new AbstractConverter.ConverterContext(
					ctrl.getLocalizationHelper(),
					ctrl.getTmoCdSession().getDataModel(),
					item.getDataModelKey()
				);
				Object convertedValue = conv.getObject(value, item.getOptionItems(), ctx);
				item.setValue(convertedValue);
			} catch (AbstractConverter.ConvertException e) {
				LOG.error("Error setting defaul value: ", e);
			}
		} else {
			item.setValue(value);
		}
	}

	@Override
	public @NonNull DisplayItemUniqueID getUID() {
		return item.getUniqueItemIdentifier();
	}

	@Override
	public int getType() {
		return item.getType();
	}

	@Override
	public Color getForegroundColor() {
		// override
		if (item.getForegroundColor() != null) {
			// A DTO foreground colour, used as a registry key, overrides every style-based choice
			// below.
			return GuiUtil.getColorRegistry().get(item.getForegroundColor());
		}

		switch (this.getStyle()) {
		case STYLE_DISABLED:
			// Set readonly colors
			if (tableItem) {
				return GuiUtil.getColorRegistry().get(GuiUtil.COLOR_TABLE_CELL_FOREGROUND_READONLY);
			}
			return GuiUtil.getColorRegistry().get(GuiUtil.COLOR_SECTION_INPUT_FOREGROUND_READONLY);
		case STYLE_TRANSPARENT:
			// Set transparent colors
			if (tableItem) {
				return GuiUtil.getColorRegistry().get(GuiUtil.COLOR_TABLE_CELL_FOREGROUND_TRANSPARENT);
			}
			return GuiUtil.getColorRegistry().get(GuiUtil.COLOR_SECTION_INPUT_FOREGROUND_TRANSPARENT);
		default:
			// Set default colors
			if (tableItem) {
				return GuiUtil.getColorRegistry().get(GuiUtil.COLOR_TABLE_CELL_FOREGROUND);
			}
			return GuiUtil.getColorRegistry().get(GuiUtil.COLOR_SECTION_INPUT_FOREGROUND);
		}
	}

	@Override
	public Color getBackgroundColor() {
		switch (this.getStyle()) {
		case STYLE_DISABLED:
			// Set readonly colors
			if (tableItem) {
				return GuiUtil.getColorRegistry().get(GuiUtil.COLOR_TABLE_CELL_BACKGROUND_READONLY);
			}
			return GuiUtil.getColorRegistry().get(GuiUtil.COLOR_SECTION_INPUT_BACKGROUND_READONLY);
		case STYLE_TRANSPARENT:
			// Set transparent colors
			if (tableItem) {
				return GuiUtil.getColorRegistry().get(GuiUtil.COLOR_TABLE_CELL_BACKGROUND_TRANSPARENT);
			}
			return GuiUtil.getColorRegistry().get(GuiUtil.COLOR_SECTION_INPUT_BACKGROUND_TRANSPARENT);
		default:
			// State colours apply only to STYLE_ENABLED, so a readonly or transparent item never shows
			// yellow or red.
			switch (item.getState()) {
			case 2:
				return WValueItem.YELLOW;
			case 4:
				return WValueItem.RED;
			default:
				// Reached only for states other than 2 and 4: types 3 and 1 get the label
				// background, any other type the input background. A type 3 item in state 2 still
				// gets YELLOW, as the state is checked first.
				if (item.getType() == 3 || item.getType() == 1) {
					return GuiUtil.getColorRegistry().get(GuiUtil.COLOR_SECTION_LABEL_BACKGROUND);
				}
				return GuiUtil.getColorRegistry().get(GuiUtil.COLOR_SECTION_INPUT_BACKGROUND);
			}
		}
	}

	@Override
	public Font getFont() {
		// Only a disabled item outside a table gets font.disabled; every other style and placement
		// gets font.normal.
		switch (this.getStyle()) {
		case STYLE_DISABLED:
			if (tableItem) {
				return GuiUtil.getFontRegistry().get("font.normal");
			}
			return GuiUtil.getFontRegistry().get("font.disabled");
		case STYLE_TRANSPARENT:
			return GuiUtil.getFontRegistry().get("font.normal");
		default:
			return GuiUtil.getFontRegistry().get("font.normal");
		}
	}

	@Override
	public void update(String newValue) {
		// The value is not stored here; a fresh ValidateAction receives the new text and the DTO
		// on each call.
		ValidateAction validateAction = new ValidateAction();
		validateAction.execute(newValue, item);
	}

	@Override
	public @Nullable Object getOptionValue() {
		return null;
	}

	@Override
	public Collection<MessageItemDTO> getMessages() {
		return item.getMessages();
	}

	@Override
	public boolean hasBorder() {
		// Items outside tables always have a border; table cells have one only on Linux or macOS.
		return !this.tableItem
			|| OsSupport.isLinuxOs()
			|| OsSupport.isMacOs();
	}

	public WizardDisplayInfoDTO.ItemItemDTO getItem() {
		return item;
	}

	@Override
	public @Nullable String getShortHelpKey() {
		return item.getShortHelpKey();
	}

	@Override
	public boolean isDynamicWidth() {
		return false;
	}

	@Override
	public Item.@Nullable Layout getLayout() {
		return item.getLayout();
	}
}
