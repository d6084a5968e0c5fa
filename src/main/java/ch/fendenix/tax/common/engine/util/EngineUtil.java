package ch.fendenix.tax.common.engine.util;

import java.util.regex.Pattern;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Helpers for data-model keys. Table rows are written {@code T[n]}, their cells {@code T[n].Col}.
 */
public final class EngineUtil {

	/**
	 * Matches every bracketed digit run anywhere in the key, e.g. A[1].B[22].C gives A.B.C.
	 */
	private static final Pattern TABLE_INDEX = Pattern.compile("\\[\\d+\\]");

	private EngineUtil() {
	}

	/**
	 * @param dmk a data-model key, e.g. {@code Kinder.Kind[2].Name}
	 * @return the key without row indices, e.g. {@code Kinder.Kind.Name}; null for null
	 */
	public static @Nullable String removeTableIndices(@Nullable String dmk) {
		return dmk == null ? null : TABLE_INDEX.matcher(dmk).replaceAll("");
	}

	/**
	 * @param dmk a data-model key, may be null
	 * @return true when the key names a table row, e.g. {@code Kinder.Kind[2]}; false for null
	 */
	public static boolean endsWithTableIndex(@Nullable String dmk) {
		// Only an index at the very end counts, so T[2].Col gives false.
		return dmk != null && dmk.matches(".*\\[\\d+\\]");
	}
}
