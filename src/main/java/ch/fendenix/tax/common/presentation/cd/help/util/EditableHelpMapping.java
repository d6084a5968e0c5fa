package ch.fendenix.tax.common.presentation.cd.help.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * The short-help mapping: short-help key (field key or screen name) to html file name, read from
 * and written to a properties file. With fallbackOnParent an unmapped key "a.b.c" falls back to
 * "a.b", then "a".
 */
public final class EditableHelpMapping {

	private final Properties mapping = new Properties();

	private final boolean fallbackOnParent;

	private EditableHelpMapping(boolean fallbackOnParent) {
		this.fallbackOnParent = fallbackOnParent;
	}

	/**
	 * Reads a mapping; the stream is not closed.
	 * @param in the properties
	 * @param fallbackOnParent whether unmapped keys fall back to their parent keys
	 * @return the mapping
	 * @throws IOException if the stream cannot be read
	 */
	public static EditableHelpMapping load(InputStream in, boolean fallbackOnParent) throws IOException {
		EditableHelpMapping result = new EditableHelpMapping(fallbackOnParent);
		// Properties.load reads ISO 8859-1 with backslash escapes.
		result.mapping.load(in);
		return result;
	}

	/**
	 * @param fallbackOnParent whether unmapped keys fall back to their parent keys
	 * @return an empty mapping
	 */
	public static EditableHelpMapping loadEmpty(boolean fallbackOnParent) {
		return new EditableHelpMapping(fallbackOnParent);
	}

	/**
	 * @param key the short-help key, may be null
	 * @return the file name, null if the key (or, with fallback, none of its parents) is mapped
	 */
	public @Nullable String get(@Nullable String key) {
		String k = key;
		// A null or empty key gives null.
		while (k != null && !k.isEmpty()) {
			String file = mapping.getProperty(k);
			// Without fallback, the first lookup is the answer, found or not.
			if (file != null || !fallbackOnParent) {
				return file;
			}
			int dot = k.lastIndexOf('.');
			// For example, "a.b.c" tries "a.b", then "a", then stops. Because dot must be above 0,
			// a key like ".x" stops rather than trying "".
			k = dot > 0 ? k.substring(0, dot) : null;
		}
		return null;
	}

	/**
	 * @param key the short-help key, may be null or empty
	 * @return true if {@link #get(String)} finds a file
	 */
	public boolean contains(@Nullable String key) {
		return get(key) != null;
	}

	/**
	 * @param key the short-help key
	 * @param fileName the html file name
	 */
	public void set(String key, String fileName) {
		mapping.setProperty(key, fileName);
	}

	/**
	 * @param key the short-help key whose mapping is dropped
	 */
	public void remove(String key) {
		mapping.remove(key);
	}

	/**
	 * Writes the mapping; the stream is not closed.
	 * @param out the target
	 * @throws IOException if writing fails
	 */
	public void store(OutputStream out) throws IOException {
		// With a null comment, Properties.store writes only its date header line. The flush is
		// needed because the stream is left open.
		mapping.store(out, null);
		out.flush();
	}
}
