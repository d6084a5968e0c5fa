/*
 * Models one editable value cell of an expert table. The constructor fixes the display style from
 * the column's read-only flag and the model item state, and it keeps a snapshot of that state for
 * the background colour. Value, state and messages are read live from the cell's model item.
 * setDefaultValue converts text through the column converter and replaces the model item, while
 * update hands new text to a ValidateAction together with the cell, row and column.
 */
package ch.fendenix.tax.common.presentation.cd.items.expert;

import ch.fendenix.tax.common.engine.wizarddisplay.items.Item;
import ch.fendenix.tax.common.presentation.cd.TaxmeController;
import ch.fendenix.tax.common.presentation.cd.action.ValidateAction;
import ch.fendenix.tax.common.presentation.cd.items.IValueItem;
import ch.fendenix.tax.common.presentation.cd.util.OsSupport;
import ch.fendenix.tax.common.transfer.dto.ExpertDisplayInfoDTO;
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
import org.eclipse.swt.graphics.Color;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of ETableCell.
 */
@SuppressWarnings("checkstyle:designforextension")
public class EValueCell extends ETableCell<ExpertDisplayInfoDTO.TableDTO.ValueCellDTO> implements IValueItem {

	private static final Logger LOG = LoggerFactory.getLogger(EValueCell.class);

	/**
	 * The same cell object the base class holds, kept here with its ValueCellDTO type for model
	 * item and option access.
	 */
	private final ExpertDisplayInfoDTO.TableDTO.ValueCellDTO cell;

	private final ExpertDisplayInfoDTO.TableDTO.ColumnDTO col;

	/**
	 * Set once in the constructor and not changed afterwards.
	 */
	private int style;

	/**
	 * Snapshot taken at construction; getState instead reads the current model item, so the two
	 * can differ after the value changes.
	 */
	private int state;

	public EValueCell(ExpertDisplayInfoDTO.TableDTO.ValueCellDTO cell, ExpertDisplayInfoDTO.TableDTO.ColumnDTO col,
           float zoom, ExpertDisplayInfoDTO.TableDTO.RowDTO row) {
		super(cell, col, zoom, row);
		this.cell = cell;
		this.col = col;
		// Only STYLE_ENABLED gets the state-based background colours in getBackgroundColor.
		ModelItemDTO mi = cell.getModelItem();

		// derive the display style from the column and the model item state
		style = STYLE_ENABLED;
		// A read-only column wins over any model state; otherwise model state 11 gives
		// STYLE_TRANSPARENT, 12 gives STYLE_DISABLED, and every other state keeps STYLE_ENABLED.
		if (col.isReadonly()) {
			style = STYLE_DISABLED;
		} else if (mi != null) {
			if (mi.getState() == 11) {
				style = STYLE_TRANSPARENT;
			} else if (mi.getState() == 12) {
				style = STYLE_DISABLED;
			}
		}

		// Without a model item the state defaults to 3, the same fallback getState uses.
		state = 3;
		if (mi != null) {
			state = mi.getState();
		}
	}

	@Override
	@Nullable
	public Object getValue() {
		ModelItemDTO mi = cell.getModelItem();
		if (mi != null) {
			return mi.getValue();
		}
		return null;
	}

	@Override
	public String getRenderedValue() {
		// Rendering goes through the column, so the column's converter decides how the cell value
		// is formatted.
		return render(getColumn(), cell);
	}

	@Override
	public AbstractConverter<?> getRendererAndInputValidator() {
		return getColumn().getRendererAndInputValidator();
	}

	@Override
	public int getStyle() {
		return style;
	}

	@Override
	public int getState() {
		if (cell.getModelItem() != null) {
			return cell.getModelItem().getState();
		}
		return 3;
	}

	@Override
	@Nullable
	public OptionItemsDTO getOptionItems() {
		return cell.getOptionItems();
	}

	@Override
	public void setDefaultValue(String value)
	{
		try {
			// The text is converted by the column converter using a context keyed by this cell's
			// data model key; without a converter the raw string is stored.
			AbstractConverter<?> conv = col.getRendererAndInputValidator();
			Object convertedValue;
			if (conv != null) {
				TaxmeController ctrl = TaxmeController.getInstance();
				AbstractConverter.ConverterContext ctx = new AbstractConverter.ConverterContext(
					ctrl.getLocalizationHelper(), ctrl.getTmoCdSession().getDataModel(), cell.getDataModelKey());
				convertedValue = conv.getObject(value, cell.getOptionItems(), ctx);
			} else {
				convertedValue = value;
			}

			// An existing model item is replaced by clone(convertedValue) instead of being changed
			// in place, and a cell without one gets a new ModelItemDTO. If conversion throws, the
			// error is logged and the model item is left as it was.
			if (cell.getModelItem() != null) {
				cell.setModelItem(cell.getModelItem().clone(convertedValue));
			} else {
				cell.setModelItem(new ModelItemDTO(convertedValue));
			}

		} catch (AbstractConverter.ConvertException e) {
			LOG.error("Error setting default value: ", e);
		}
	}

	@Override
	@Nullable
	public Color getBackgroundColor() {
		switch (getStyle()) {
		// Disabled and transparent cells both use the column background, whatever their state.
		case STYLE_DISABLED:
			return getColor(getColumn().getBackground());
		case STYLE_TRANSPARENT:
			return getColor(getColumn().getBackground());
		default:
			// State 2 shows yellow and state 4 red, but only for cells of STYLE_ENABLED; the state comes
			// from construction time.
			switch (state) {
			case 2:
				return YELLOW;
			case 4:
				return RED;
			default:
				return getColor(getColumn().getBackground());
			}
		}
	}

	@Override
	public void update(String newValue) {
		// Creates a new ValidateAction on each call and passes it the row and column along with
		// the cell.
		ValidateAction validateAction = new ValidateAction();
		validateAction.execute(newValue, cell, getRow(), getColumn());
	}

	@Override
	public Collection<MessageItemDTO> getMessages() {
		if (cell.getModelItem() != null) {
			return cell.getModelItem().getMessages();
		}
		return Collections.emptyList();
	}

	@Override
	public boolean hasBorder() {
		// Cells are drawn with a border only on Linux and macOS.
		return OsSupport.isLinuxOs() || OsSupport.isMacOs();
	}

	@Override
	@Nullable
	public String getShortHelpKey() {
		return getColumn().getShortHelpKey();
	}

	@Override
	public boolean isDynamicWidth() {
		// Table value cells always report dynamic width.
		return true;
	}

	@Override
	public Item.@Nullable Layout getLayout() {
		return null;
	}

	@Override
	@NonNull
	public String toString() {
		return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)
			.append(col.getTitle())
			.append(col.getType())
			.append(col.isReadonly())
			.append(cell.getDataModelKey())
			.append(cell.getModelItem())
			.build();
	}
}
