package ch.fendenix.tax.common.presentation.common.print;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Settings of the printed output shared by all print jobs.
 */
public final class FormRendererUtil {

	/**
	 * Volatile, so a version set on one thread is seen by print jobs on other threads; null is
	 * passed to the PDF filler as it is.
	 */
	private static volatile @Nullable String applicationVersion;

	private FormRendererUtil() {
	}

	/**
	 * @param version the application name and version, written into the printed PDFs
	 */
	public static void setApplicationVersion(@Nullable String version) {
		applicationVersion = version;
	}

	/**
	 * @return the application name and version, null when not set
	 */
	public static @Nullable String getApplicationVersion() {
		return applicationVersion;
	}
}
