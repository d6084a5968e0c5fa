package ch.fendenix.tax.common.presentation.common.util;

import java.io.Serializable;

/**
 * The sort of a table chosen by the user: the direction and the index of the sorted column in the
 * displayed table (index 0 is the status column). Kept per table between runs by Java
 * serialization.
 */
public class TableSort implements Serializable {

	/**
	 * Sorts are kept between runs by Java serialization, so changing the fields or this value
	 * decides whether the sorts stored by earlier runs still load.
	 */
	private static final long serialVersionUID = 1L;

	private final boolean asc;
	/**
	 * Counts displayed columns. TableSortHelper ignores 0, the status column, and any value past
	 * the last shown column.
	 */
	private final int index;

	/**
	 * @param asc true for ascending order
	 * @param index the index of the sorted column in the displayed table
	 */
	public TableSort(boolean asc, int index) {
		this.asc = asc;
		this.index = index;
	}

	public boolean isAsc() {
		return asc;
	}

	public int getIndex() {
		return index;
	}
}
