package ch.fendenix.tax.common.presentation.cd.items.common;

import ch.fendenix.tax.common.engine.wizarddisplay.DisplayItemUniqueID;
import ch.fendenix.tax.common.presentation.cd.items.ITableRow;

import java.util.ArrayList;
import java.util.List;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Base of the wizard and expert table rows: id, row key, deletability and state as the row's
 * transfer object gives them, and the cells the subclass fills.
 */
public abstract class ATableRow implements ITableRow {

	private final @NonNull DisplayItemUniqueID uid;

	private final @Nullable String dmkTableEntry;

	private final boolean deletable;

	/**
	 * Row state as in ITableRow#getState, e.g. 1 for ok or 11 for greyed.
	 */
	private final int state;

	/** The cells, filled by the subclass constructor. */
	protected final List<Object> cells = new ArrayList<>();

	/**
	 * @param uid the id of the row
	 * @param dmkTableEntry the row key, e.g. <tt>Kinder.Kind[2]</tt>
	 * @param deletable true when the row may be deleted
	 * @param state the state of the row
	 */
	protected ATableRow(@NonNull DisplayItemUniqueID uid, @Nullable String dmkTableEntry, boolean deletable,
		int state) {
		// The values are taken as given; the subclasses decide beforehand whether the row may be
		// deleted.
		this.uid = uid;
		this.dmkTableEntry = dmkTableEntry;
		this.deletable = deletable;
		this.state = state;
	}

	@Override
	public @NonNull DisplayItemUniqueID getUID() {
		return uid;
	}

	@Override
	public @Nullable String getDmkTableEntry() {
		return dmkTableEntry;
	}

	@Override
	public boolean isDeletable() {
		return deletable;
	}

	@Override
	public int getState() {
		return state;
	}

	@Override
	public List<Object> getCells() {
		// This is the live list, not a copy, so a caller that changes it changes the row.
		return cells;
	}
}
