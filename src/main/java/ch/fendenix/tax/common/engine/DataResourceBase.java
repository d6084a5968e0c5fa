package ch.fendenix.tax.common.engine;

import ch.fendenix.tax.common.engine.util.ResourceProvider;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * {@link DataResource} over plain text resources: the resource {@code <code>.txt} of the {@link ResourceProvider}
 * holds one entry per line (blank lines and lines starting with {@code #} are skipped). {@link #get} returns them as
 * the one-entry map {@code code -> List<String>}.
 */
public class DataResourceBase implements DataResource {

	/**
	 * Encoding of the resource files.
	 */
	public static final Charset RESOURCES_CHARSET = StandardCharsets.ISO_8859_1;

	/**
	 * Appended to the code: barcode reads barcode.txt.
	 */
	private static final String SUFFIX = ".txt";

	private final ResourceProvider provider;

	/**
	 * @param provider the source of the resource files
	 */
	public DataResourceBase(ResourceProvider provider) {
		this.provider = provider;
	}

	/**
	 * Reads the lines of the resource {@code code}. The resources are plain lists, so the lookup parameters select
	 * nothing here.
	 *
	 * @throws IllegalArgumentException if the resource is missing or unreadable
	 */
	@Override
	@SuppressWarnings("rawtypes")
	public Map get(String code, @Nullable Object param, @Nullable Object param2) {
		List<String> lines = new ArrayList<>();
		try (BufferedReader br = new BufferedReader(provider.getReader(code + SUFFIX))) {
			for (String line = br.readLine(); line != null; line = br.readLine()) {
				// Trimming first means indented # lines are skipped too and entries hold no
				// surrounding whitespace.
				String trimmed = line.trim();
				if (!trimmed.isEmpty() && !trimmed.startsWith("#")) {
					lines.add(trimmed);
				}
			}
		} catch (IOException e) {
			// Read failures become IllegalArgumentException, the failure the DataResource contract
			// names.
			throw new IllegalArgumentException("Cannot read resource " + code, e);
		}
		// Each call reads the file again and returns a new list; the map itself is unmodifiable.
		return Collections.singletonMap(code, lines);
	}
}
