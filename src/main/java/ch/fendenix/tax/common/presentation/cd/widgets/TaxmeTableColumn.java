package ch.fendenix.tax.common.presentation.cd.widgets;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

public class TaxmeTableColumn extends TableColumn {

	/**
	 * Constructs a new instance of this class given the parent
	 * (which must be a <code>Table</code>) and a style value
	 * describing its behavior and appearance. The item is added
	 * to the end of the items maintained by its parent.
	 * <p>
	 * The style value is either one of the style constants defined in
	 * class <code>SWT</code> which is applicable to instances of this
	 * class, or must be built by <em>bitwise OR</em>'ing together 
	 * (that is, using the <code>int</code> "|" operator) two or more
	 * of those <code>SWT</code> style constants. The class description
	 * lists the style constants that are applicable to the class.
	 * Style bits are also inherited from superclasses.
	 * </p>
	 *
	 * @param parent a composite control which will be the parent of the new instance (cannot be null)
	 * @param style the style of control to construct
	 *
	 * @exception IllegalArgumentException <ul>
	 *    <li>ERROR_NULL_ARGUMENT - if the parent is null</li>
	 * </ul>
	 * @exception SWTException <ul>
	 *    <li>ERROR_THREAD_INVALID_ACCESS - if not called from the thread that created the parent</li>
	 * </ul>
	 * @exception SWTError <ul>
	 *    <li>ERROR_ITEM_NOT_ADDED - if the number of items added to the parent exceeds the maximum number allowed</li>
	 * </ul>
	 *
	 * @see SWT
	 * @see #checkSubclass
	 * @see #getStyle()
	 */
	public TaxmeTableColumn(@Nullable Table parent, int style) {
		super(parent, style);
	}

	/**
	 * Overriding checkSubclass with an empty body removes the SWT check that would otherwise block
	 * subclassing TableColumn.
	 */
	@SuppressWarnings("unused") protected void checkSubclass() {
		// subclassing allowed.
	}

	@Override public void setWidth(int newWidth) {
		// Skips the call when the width is unchanged, so no resize is triggered for a value
		// already in place.
		if (getWidth() != newWidth) {
			super.setWidth(newWidth);
		}
	}
}
