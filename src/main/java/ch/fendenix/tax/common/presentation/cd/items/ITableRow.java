package ch.fendenix.tax.common.presentation.cd.items;

import ch.fendenix.tax.common.engine.wizarddisplay.DisplayItemUniqueID;

import java.util.List;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A row of a table.
 */
public interface ITableRow {

	/**
	 * Id of the row item; never null.
	 */
	@NonNull DisplayItemUniqueID getUID();

	/**
	 * @return the data-model key of the row entry, e.g. <tt>Kinder.Kind[2]</tt>
	 */
	@Nullable String getDmkTableEntry();

	/**
	 * The row that adds a new entry reports false in both ETableRow and WTableRow, whatever its
	 * transfer object says.
	 */
	boolean isDeletable();

	/**
	 * @return state of the row (1 ok, 2 warning, 3 missing value, 4 error, 11 greyed)
	 */
	int getState();

	/**
	 * One entry per table column from the first column on that takes cells (see
	 * {@link ITableItem#isFirstColumnStatus()}), in column order; entries that are no {@link IItem}
	 * hold a column without an editor.
	 *
	 * @return the cells
	 */
	List<Object> getCells();
}
