package ch.fendenix.tax.common.presentation.cd.widgets;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Small helpers for the widgets.
 */
public final class WidgetsUtil {

	private WidgetsUtil() {
		// static only
	}

	/**
	 * Null-safe comparison, used to skip setting a widget property to the value it already has.
	 *
	 * @param a first value
	 * @param b second value
	 * @return true if both are null or equal
	 */
	public static boolean equals(@Nullable final Object a, @Nullable final Object b) {
		// The result follows the equality of a's class. When a is null, the result is true only if
		// b is also null.
		return a == null ? b == null : a.equals(b);
	}
}
