// Stand-in for the maker's update library, written from the callers in the product code.
package ch.fendenix.lib.update;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * One version listed by the update site, ordered by its dotted number (1.2.10 after 1.2.9).
 */
public class UpdateVersion implements Comparable<UpdateVersion> {

	private final String versionNumber;
	private final Map<String, String> descriptions;
	private final List<String> files;

	/**
	 * @param versionNumber dotted version number
	 * @param descriptions description per language code
	 * @param files files of this version, relative to the product home
	 */
	UpdateVersion(String versionNumber, Map<String, String> descriptions, List<String> files) {
		this.versionNumber = versionNumber;
		this.descriptions = descriptions;
		this.files = files;
	}

	/** @return the version number, e.g. 1.1.0 */
	public String getVersionNumber() {
		return versionNumber;
	}

	/**
	 * @param locale the language wanted
	 * @return the description in that language, null if there is none
	 */
	public @Nullable String getDescription(Locale locale) {
		return descriptions.get(locale.getLanguage());
	}

	/** @return the files of this version, relative to the product home */
	List<String> getFiles() {
		return files;
	}

	@Override
	public int compareTo(UpdateVersion other) {
		return compare(versionNumber, other.versionNumber);
	}

	/**
	 * Compares dotted version numbers part by part, numerically where both parts are numbers.
	 * @param a first number
	 * @param b second number
	 * @return negative, zero or positive like {@link Comparable#compareTo}
	 */
	static int compare(String a, String b) {
		String[] pa = a.trim().split("\\.");
		String[] pb = b.trim().split("\\.");
		for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
			String x = i < pa.length ? pa[i] : "0";
			String y = i < pb.length ? pb[i] : "0";
			int c = x.matches("\\d+") && y.matches("\\d+") ? Long.compare(Long.parseLong(x), Long.parseLong(y))
					: x.compareTo(y);
			if (c != 0) {
				return c;
			}
		}
		return 0;
	}

	@Override
	public String toString() {
		return versionNumber;
	}
}
