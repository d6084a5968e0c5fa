package ch.fendenix.tax.common.presentation.cd.util;

import java.util.Locale;

/**
 * Tells which operating system the program runs on, from the JVM properties {@code os.name},
 * {@code os.arch} and {@code os.version}. It needs no SWT, so actions can use it in their
 * constructors.
 */
public final class OsSupport {

	/**
	 * These are read once, when the class loads. An absent property becomes an empty string, so
	 * none of the checks below match. Locale.ROOT keeps the lowercasing independent of the user's
	 * locale.
	 */
	private static final String OS_NAME = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);

	private static final String OS_ARCH = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);

	private OsSupport() {
		// static only
	}

	/**
	 * @return true on macOS
	 */
	public static boolean isMacOs() {
		return OS_NAME.startsWith("mac");
	}

	/**
	 * @return true on Linux
	 */
	public static boolean isLinuxOs() {
		return OS_NAME.startsWith("linux");
	}

	/**
	 * @return true on Windows
	 */
	public static boolean isWindowsOs() {
		return OS_NAME.startsWith("windows");
	}

	/**
	 * @return true on macOS on a PowerPC processor
	 */
	public static boolean isMacOsPpc() {
		return isMacOs() && OS_ARCH.startsWith("ppc");
	}

	/**
	 * @return true on macOS on an Intel (x86) processor
	 */
	public static boolean isMacOsIntel() {
		// This matches "x86", "i386" and "x86_64", because each contains "86", and also "amd64".
		return isMacOs() && (OS_ARCH.contains("86") || OS_ARCH.equals("amd64"));
	}

	/**
	 * @return the version of the operating system ({@code os.version})
	 */
	public static String getVersion() {
		// Unlike the name and the arch, this is read on every call and is not lowercased.
		return System.getProperty("os.version", "");
	}
}
