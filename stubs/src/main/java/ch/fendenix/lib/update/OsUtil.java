// Stand-in for the maker's update library, written from the callers in the product code.
package ch.fendenix.lib.update;

import java.util.Locale;

/**
 * Tells the operating system from the os.name system property.
 */
public final class OsUtil {

	private OsUtil() {
	}

	/** @return true on macOS */
	public static boolean isOsMac() {
		return osName().startsWith("mac");
	}

	/** @return true on Windows */
	public static boolean isOsWindows() {
		return osName().startsWith("windows");
	}

	private static String osName() {
		return System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
	}
}
