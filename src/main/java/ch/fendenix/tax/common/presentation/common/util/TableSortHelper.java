package ch.fendenix.tax.common.presentation.common.util;

import ch.fendenix.tax.common.engine.util.EngineUtil;
import ch.fendenix.tax.common.transfer.dto.ExpertDisplayInfoDTO;
import ch.fendenix.tax.common.transfer.dto.ModelItemDTO;
import ch.fendenix.tax.common.transfer.dto.OptionItemsDTO;
import ch.fendenix.tax.common.transfer.dto.WizardDisplayInfoDTO;
import ch.fendenix.tax.common.transfer.dto.convert.AbstractConverter;
import ch.fendenix.tax.common.transfer.dto.convert.AbstractConverter.ConverterContext;
import ch.fendenix.tax.common.transfer.util.WizardLabelAddOnHelper;

import java.math.BigDecimal;
import java.text.Collator;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Applies the stored column sort of a table to its display DTO: the rows are reordered in place
 * by the value shown in the sorted column. The sort is looked up by the table key without
 * indices; its index counts the displayed columns, 0 being the status column.
 */
public final class TableSortHelper {

	private TableSortHelper() {
		// static helpers only
	}

	/**
	 * Sorts the rows of a wizard table.
	 *
	 * @param table the table, sorted in place
	 * @param ctx the context for rendering the cells
	 * @param tableSorts the sorts by table key
	 */
	public static void sortTable(WizardDisplayInfoDTO.TableItemDTO table, ConverterContext ctx,
			Map<String, TableSort> tableSorts) {
		// The sort is looked up without row indices, so all tables whose keys differ only in their
		// indices share one stored sort.
		TableSort sort = tableSorts.get(EngineUtil.removeTableIndices(table.getDataModelKey()));
		// With no stored sort or no rows, the order stays as the engine built it.
		if (sort == null || table.getRows() == null) {
			return;
		}
		// the displayed columns leave out the dropped ones (states 11 and 12)
		List<Integer> shown = new ArrayList<>();
		List<WizardDisplayInfoDTO.ColDefItemDTO> coldefs = table.getColdefs();
		for (int i = 0; i < coldefs.size(); i++) {
			if (coldefs.get(i).getState() != 11 && coldefs.get(i).getState() != 12) {
				shown.add(i);
			}
		}
		// Index 0 and indices past the shown columns leave the order untouched. A stored sort that
		// no longer fits the columns is ignored rather than failing.
		if (sort.getIndex() < 1 || sort.getIndex() > shown.size()) {
			return;
		}
		// Maps the displayed index to the coldef index. With coldefs 0..3 and coldef 1 dropped,
		// shown is [0, 2, 3], so sort index 2 picks coldef 2.
		int col = shown.get(sort.getIndex() - 1);
		// A row with fewer cells than the column index sorts as empty text.
		sort(table.getRows(), row -> wizardValue(col < row.getCols().size() ? row.getCols().get(col) : null, ctx),
				ctx, sort.isAsc());
	}

	/**
	 * Sorts the rows of an expert table; the empty row stays last.
	 *
	 * @param table the table, sorted in place
	 * @param ctx the context for rendering the cells
	 * @param tableSorts the sorts by table key
	 */
	public static void sortTable(ExpertDisplayInfoDTO.TableDTO table, ConverterContext ctx,
			Map<String, TableSort> tableSorts) {
		TableSort sort = tableSorts.get(EngineUtil.removeTableIndices(table.getDataModelKey()));
		List<ExpertDisplayInfoDTO.TableDTO.ColumnDTO> shown = table.getInputColumns();
		// The index counts only visible columns, so a hidden column kept for its values can never
		// be the sorted one.
		if (sort == null || table.getInputRows() == null || sort.getIndex() < 1 || sort.getIndex() > shown.size()) {
			return;
		}
		ExpertDisplayInfoDTO.TableDTO.ColumnDTO column = shown.get(sort.getIndex() - 1);
		// Row values follow getAllColumns, not the visible list, so the column's position there is
		// the cell index. With two hidden columns before it, the second visible column can be cell
		// 3.
		int col = table.getAllColumns().indexOf(column);
		List<ExpertDisplayInfoDTO.TableDTO.RowDTO> rows = new ArrayList<>();
		// The empty row is split off and appended after sorting, so it stays last in both
		// directions.
		List<ExpertDisplayInfoDTO.TableDTO.RowDTO> empty = new ArrayList<>();
		for (ExpertDisplayInfoDTO.TableDTO.RowDTO row : table.getInputRows()) {
			(row.isEmptyRow() ? empty : rows).add(row);
		}
		sort(rows, row -> expertValue(col < row.getValues().size() ? row.getValues().get(col) : null, column, ctx),
				ctx, sort.isAsc());
		// Rewrites the live list that getInputRows returns, so the table itself holds the new
		// order.
		table.getInputRows().clear();
		table.getInputRows().addAll(rows);
		table.getInputRows().addAll(empty);
	}

	/**
	 * @param valueOf gives a row's sort value: {model value, rendered text} of the sorted cell
	 */
	private static <R> void sort(List<R> rows, Function<R, Object[]> valueOf, ConverterContext ctx, boolean asc) {
		// The collator follows the user's locale when there is a localization helper, and
		// otherwise the JVM default.
		Locale locale = ctx.getLocalizationHelper() != null ? ctx.getLocalizationHelper().getLocale() : Locale.getDefault();
		Collator collator = Collator.getInstance(locale);
		// Index 0 is the model value and index 1 the rendered text, as built by render and the two
		// value helpers.
		Comparator<Object[]> byValue = (a, b) -> {
			// numbers and dates compare by value, everything else by the text shown
			if (a[0] instanceof BigDecimal && b[0] instanceof BigDecimal) {
				// Only used when both values are numbers. A number paired with text or null
				// compares by rendered text.
				return ((BigDecimal) a[0]).compareTo((BigDecimal) b[0]);
			}
			if (a[0] instanceof LocalDate && b[0] instanceof LocalDate) {
				return ((LocalDate) a[0]).compareTo((LocalDate) b[0]);
			}
			// Index 1 always holds a String here, which the collator's compare needs.
			return collator.compare(a[1], b[1]);
		};
		Comparator<R> comparator = Comparator.comparing(valueOf, byValue);
		// List.sort is stable, and reversed() still treats equal values as equal, so rows with
		// equal values keep their previous order in both directions.
		rows.sort(asc ? comparator : comparator.reversed());
	}

	/**
	 * Item cells render through their converter. Label cells are translated only when there is a
	 * localization helper. Anything else, including a missing cell, sorts as empty text.
	 */
	private static Object[] wizardValue(@Nullable Object cell, ConverterContext ctx) {
		if (cell instanceof WizardDisplayInfoDTO.ItemItemDTO) {
			WizardDisplayInfoDTO.ItemItemDTO item = (WizardDisplayInfoDTO.ItemItemDTO) cell;
			return render(item.getValue(), item.getRendererAndInputValidator(), item.getOptionItems(), ctx);
		}
		if (cell instanceof WizardDisplayInfoDTO.LabelItemDTO && ctx.getLocalizationHelper() != null) {
			WizardDisplayInfoDTO.LabelItemDTO label = (WizardDisplayInfoDTO.LabelItemDTO) cell;
			return new Object[] {null, ctx.getLocalizationHelper().translate(String.valueOf(label.getName()),
					WizardLabelAddOnHelper.getReplacements(label.getLabelAddOns(), ctx))};
		}
		return new Object[] {null, ""};
	}

	private static Object[] expertValue(@Nullable Object cell, ExpertDisplayInfoDTO.TableDTO.ColumnDTO column,
			ConverterContext ctx) {
		// A cell with no model item renders a null value.
		if (cell instanceof ExpertDisplayInfoDTO.TableDTO.ValueCellDTO) {
			ExpertDisplayInfoDTO.TableDTO.ValueCellDTO value = (ExpertDisplayInfoDTO.TableDTO.ValueCellDTO) cell;
			ModelItemDTO item = value.getModelItem();
			return render(item == null ? null : item.getValue(), column.getRendererAndInputValidator(),
					value.getOptionItems(), ctx);
		}
		if (cell instanceof ExpertDisplayInfoDTO.TableDTO.LabelCellDTO) {
			return new Object[] {null, ((ExpertDisplayInfoDTO.TableDTO.LabelCellDTO) cell).getText(ctx)};
		}
		return new Object[] {null, ""};
	}

	/**
	 * The converter's value type is unknown here; the unchecked cast passes the raw model value to
	 * it as it is.
	 */
	@SuppressWarnings("unchecked")
	private static Object[] render(@Nullable Object value, @Nullable AbstractConverter<?> converter,
			@Nullable OptionItemsDTO options, ConverterContext ctx) {
		// Without a converter the text is toString(), with null giving empty text. Index 0 keeps
		// the raw value for comparing numbers and dates.
		String text = converter != null ? ((AbstractConverter<Object>) converter).getRenderedValue(value, true, options, ctx)
				: value == null ? "" : value.toString();
		return new Object[] {value, text};
	}
}
