// Stand-in for the maker's update library, written from the callers in the product code.
package ch.fendenix.lib.update;

import java.io.Closeable;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Stream helpers; delegates to commons-io.
 */
public final class IOUtils {

	private IOUtils() {
	}

	/**
	 * Closes a stream and ignores any failure.
	 * @param closeable the stream, may be null
	 */
	@SuppressWarnings("deprecation")
	public static void closeQuietly(@Nullable Closeable closeable) {
		org.apache.commons.io.IOUtils.closeQuietly(closeable);
	}
}
