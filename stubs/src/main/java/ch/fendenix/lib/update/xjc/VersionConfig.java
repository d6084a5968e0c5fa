// Stand-in for the maker's update library, written from the callers in the product code.
package ch.fendenix.lib.update.xjc;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Contents of the version file: application name, installed version and the optional bundled JRE
 * directory.
 */
public class VersionConfig {

	private String appName;
	private String version;
	private @Nullable String bundledJRE;

	/** @return the application name */
	public String getAppName() {
		return appName;
	}

	/** @param appName the application name */
	public void setAppName(String appName) {
		this.appName = appName;
	}

	/** @return the installed version, e.g. 1.0.0 */
	public String getVersion() {
		return version;
	}

	/** @param version the installed version */
	public void setVersion(String version) {
		this.version = version;
	}

	/** @return the bundled JRE directory, null when none is bundled */
	public @Nullable String getBundledJRE() {
		return bundledJRE;
	}

	/** @param bundledJRE the bundled JRE directory, may be null */
	public void setBundledJRE(@Nullable String bundledJRE) {
		this.bundledJRE = bundledJRE;
	}
}
