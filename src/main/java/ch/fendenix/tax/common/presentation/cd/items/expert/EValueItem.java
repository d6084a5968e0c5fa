/*
 * Display model for a standalone expert value field, or for one position of a multi-position field
 * when a ValuePositionDTO is given. A position offsets the bounds, appends its value to the UID
 * and supplies the option value. Style and state are fixed at construction, and a read-only item
 * becomes STYLE_LABEL, which controls the padding in getBounds and the border. Input limits,
 * conversion and rendering go through the item's converter, while update hands new text to
 * ValidateAction. The static padding flag is shared by all instances.
 */
package ch.fendenix.tax.common.presentation.cd.items.expert;

import ch.fendenix.tax.common.engine.wizarddisplay.DisplayItemUniqueID;
import ch.fendenix.tax.common.engine.wizarddisplay.items.Item;
import ch.fendenix.tax.common.presentation.cd.TaxmeController;
import ch.fendenix.tax.common.presentation.cd.action.ValidateAction;
import ch.fendenix.tax.common.presentation.cd.expertdisplay.ExpertGuiUtil;
import ch.fendenix.tax.common.presentation.cd.items.IValueItem;
import ch.fendenix.tax.common.presentation.cd.util.OsSupport;
import ch.fendenix.tax.common.transfer.dto.ExpertDisplayInfoDTO;
import ch.fendenix.tax.common.transfer.dto.FontDTO;
import ch.fendenix.tax.common.transfer.dto.MessageItemDTO;
import ch.fendenix.tax.common.transfer.dto.ModelItemDTO;
import ch.fendenix.tax.common.transfer.dto.OptionItemsDTO;
import ch.fendenix.tax.common.transfer.dto.convert.AbstractConverter;

import java.util.Collection;
import java.util.Collections;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Rectangle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of EValueItem.
 */
@SuppressWarnings("checkstyle:designforextension")
public class EValueItem extends AExpertItem<ExpertDisplayInfoDTO.ValueItemDTO,
		ExpertDisplayInfoDTO.TableDTO.CellDTO> implements IValueItem
{

	private static final Logger LOG = LoggerFactory.getLogger(EValueItem.class);

	/**
	 * Static and shared by every instance, so changing it affects the next getBounds call of every
	 * EValueItem.
	 */
	private static boolean readOnlyPaddingEnabled = true;

	/**
	 * Null for a plain item; otherwise the offset and size in getBounds and the UID suffix come
	 * from it.
	 */
	private final ExpertDisplayInfoDTO.ValuePositionDTO valuePos;

	/**
	 * Returned unchanged by getOptionValue.
	 */
	private final Object valuePosValue;

	private int style;

	private int state;

	/**
	 * Supplied by the caller, unlike table cells, which derive it from their row.
	 */
	private final boolean validateIfLeftEmpty;

	public static void setReadOnlyPaddingEnabled(boolean readOnlyPaddingEnabled) {
		EValueItem.readOnlyPaddingEnabled = readOnlyPaddingEnabled;
	}

	public static boolean isReadOnlyPaddingEnabled() {
		return readOnlyPaddingEnabled;
	}

	public EValueItem(ExpertDisplayInfoDTO.ValueItemDTO item, ExpertDisplayInfoDTO.ValuePositionDTO valuePos,
                      Object valuePosValue, float zoom, boolean validateIfLeftEmpty)
	{
		super(item, zoom);
		this.valuePos = valuePos;
		this.valuePosValue = valuePosValue;
		this.validateIfLeftEmpty = validateIfLeftEmpty;

		ModelItemDTO mi = item.getModelItem();

		// STYLE_LABEL marks read-only items; it drives the read-only padding in getBounds and turns
		// off the border.
		style = STYLE_ENABLED;
		if (item.isReadonly()) {
			style = STYLE_LABEL;
		}

		// State snapshot: 3 without a model item; getBackgroundColor uses this snapshot while
		// getState reads the live model item.
		state = 3;
		if (mi != null) {
			state = mi.getState();
		}
	}

	@Override
	@Nullable
	public Object getValue() {
		// Yields null when the item has no model item.
		return getItem().getModelItem() != null ? getItem().getModelItem().getValue() : null;
	}

	@Override
	public String getRenderedValue() {
		return render(getItem());
	}

	@Override
	public AbstractConverter<?> getRendererAndInputValidator() {
		return getItem().getRendererAndInputValidator();
	}

	@Override
	public int getStyle() {
		return style;
	}

	@Override
	public String getAlign() {
		return getItem().getAlignmentString();
	}

	@Override
	public int getMaxLength() {
		// Same fallback of 100 characters as for table cells when no converter is set.
		if (getItem().getRendererAndInputValidator() != null) {
			return getItem().getRendererAndInputValidator().getMaxLength();
		}
		return 100;
	}

	@Override
	@Nullable
	public String getRegularExpression() {
		if (getItem().getRendererAndInputValidator() != null) {
			return getItem().getRendererAndInputValidator().getUserInputRegExpPattern();
		}
		return null;
	}

	@Override
	public int calcLength(String input) {
		if (getItem().getRendererAndInputValidator() != null) {
			return getItem().getRendererAndInputValidator().calcLength(input);
		}
		return input == null ? 0 : input.length();
	}

	@Override
	public boolean isValidateIfLeftEmpty() {
		return validateIfLeftEmpty;
	}

	@Override
	public int getState() {
		if (getItem().getModelItem() != null) {
			return getItem().getModelItem().getState();
		}
		return 3;
	}

	@Override
	@Nullable
	public OptionItemsDTO getOptionItems() {
		return getItem().getOptionItems();
	}

	@Override
	@Nullable
	public Object getOptionValue() {
		return valuePosValue;
	}

	@Override
	public void setDefaultValue(String value)
	{
		// A default is applied only to items without value positions (null or empty list); for
		// multi-position items the call does nothing.
		if (getItem().getValuePositions() == null || getItem().getValuePositions().isEmpty()) {
			try {
				AbstractConverter<?> conv = getItem().getRendererAndInputValidator();
				Object convertedValue;
				if (conv != null) {
					TaxmeController ctrl = TaxmeController.getInstance();
					AbstractConverter.ConverterContext ctx = new AbstractConverter.ConverterContext(
						ctrl.getLocalizationHelper(), ctrl.getTmoCdSession().getDataModel(), getItem().getDataModelKey());
					convertedValue = conv.getObject(value, getItem().getOptionItems(), ctx);
				} else {
					convertedValue = value;
				}

				if (getItem().getModelItem() != null) {
					getItem().setModelItem(getItem().getModelItem().clone(convertedValue));
				} else {
					getItem().setModelItem(new ModelItemDTO(convertedValue));
				}

			} catch (AbstractConverter.ConvertException e) {
				LOG.error("Error setting default value: ", e);
			}
		}
	}

	@Override
	@NonNull
	public DisplayItemUniqueID getUID() {
		// Each position gets its own id by appending "." plus the position value to the item's
		// UID, so positions of one item stay distinct; without a position the item's own UID is
		// used.
		return valuePos == null ? getItem().getUniqueItemIdentifier() : getItem().getUniqueItemIdentifier().appendLocal(
			"." + valuePos.getValue());
	}

	@Override
	public int getType() {
		// Type 1 is reported as 3, and every other type passes through unchanged.
		if (getItem().getType() == 1) {
			return 3;
		}
		return getItem().getType();
	}

	@Override
	@Nullable
	public Color getBackgroundColor() {
		// Read-only items always use the item background, even in states 2 and 4.
		if (getItem().isReadonly()) {
			return getColor(getItem().getBgColor());
		}
		switch (state) {
		case 2:
			return YELLOW;
		case 4:
			return RED;
		default:
			return getColor(getItem().getBgColor());
		}
	}

	@Override
	public Font getFont() {
		FontDTO fontDTO = getItem().getFont();
		if (fontDTO != null) {
			// read-only values of type 1 and 3 are shown in bold
			if (getItem().isReadonly() && (getItem().getType() == 1 || getItem().getType() == 3)) {
				// Bold is added by OR-ing SWT.BOLD into the existing style bits, and the other
				// font attributes are copied. A null FontDTO skips this and goes to ExpertGuiUtil
				// as null.
				fontDTO = new FontDTO(fontDTO.getName(), fontDTO.getSize(), fontDTO.getStyle() | SWT.BOLD,
					fontDTO.getColor(), fontDTO.getCharSpace());
			}
		}
		return ExpertGuiUtil.getFont(fontDTO, getZoom());
	}

	@Override
	public void update(String newValue) {
		ValidateAction validateAction = new ValidateAction();
		validateAction.execute(newValue, getItem());
	}

	@Override
	@Nullable
	public Rectangle getBounds() {
		// Position coordinates are relative to the item: item x 50 plus position x 20 gives 70.
		// Width and height come from the position alone.
		int x = valuePos == null ? getItem().getX(getZoom()) : getItem().getX(getZoom())
			+ valuePos.getX(getZoom());
		int y = valuePos == null ? getItem().getY(getZoom()) : getItem().getY(getZoom())
			+ valuePos.getY(getZoom());
		int width = valuePos == null ? getItem().getWidth(getZoom()) : valuePos.getWidth(getZoom());
		int height = valuePos == null ? getItem().getHeight(getZoom()) : valuePos.getHeight(getZoom());

		// inset read-only values depending on the platform
		if (readOnlyPaddingEnabled && getStyle() == STYLE_LABEL) {
			// Windows insets are symmetric horizontally, for example width 100 becomes 86 with 7
			// pixels taken from each side; vertically 2 pixels come off the top and 1 off the
			// bottom.
			if (OsSupport.isWindowsOs()) {
				x += 7;
				width -= 14;
				y += 2;
				height -= 3;
			} else if (OsSupport.isLinuxOs()) {
				x += 5;
				width -= 10;
				y += 2;
				height -= 4;
			} else if (OsSupport.isMacOs()) {
				x += 5;
				width -= 10;
				y += 5;
				height -= 8;
			}
		}

		// Applied on macOS to every item, read-only or not. Together with the read-only inset, a
		// macOS label nets x +2, width -4, y +3 and height -3.
		if (OsSupport.isMacOs()) {
			y -= 2;
			height += 5;
			x -= 3;
			width += 6;
		}

		return new Rectangle(x, y, width, height);
	}

	@Override
	public Collection<MessageItemDTO> getMessages() {
		if (getItem().getModelItem() != null) {
			return getItem().getModelItem().getMessages();
		}
		return Collections.emptyList();
	}

	@Override
	public boolean isMoveToForeground() {
		return true;
	}

	@Override
	public boolean hasBorder() {
		// Only editable items (STYLE_ENABLED) are drawn with a border.
		return style == STYLE_ENABLED;
	}

	public ExpertDisplayInfoDTO.ValueItemDTO getItem() {
		// Returns the base class's item reference typed as ValueItemDTO.
		return super.getItemRef();
	}

	@Override
	@Nullable
	public String getShortHelpKey() {
		return getItem().getShortHelpKey();
	}

	@Override
	public boolean isDynamicWidth() {
		// Dynamic width follows the item's auto-width-on-focus flag.
		return getItem().isAutoWidthOnFocus();
	}

	@Override
	public Item.@Nullable Layout getLayout() {
		return null;
	}

	@Override
	@NonNull
	public String toString() {
		// Extends the base string with the state snapshot taken at construction.
		return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)
			.appendSuper(super.toString())
			.append(state)
			.build();
	}
}
