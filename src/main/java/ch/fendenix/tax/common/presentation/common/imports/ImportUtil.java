package ch.fendenix.tax.common.presentation.common.imports;

import ch.fendenix.tax.common.presentation.bd.cd.DvbTaxCdSession;
import ch.fendenix.tax.common.presentation.common.util.TaxFile;
import ch.fendenix.tax.common.transfer.dto.ModelItemDTO;
import ch.fendenix.tax.common.transfer.failure.InvalidAuthenticationException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Imports the values of another tax file into the open declaration. The file is read with the
 * tax file codec; its keys are mapped through the {@link ImportConfig}, keeping table indices.
 */
public class ImportUtil {

	private static final Logger LOG = LoggerFactory.getLogger(ImportUtil.class);

	/** One key segment with an optional table index, e.g. {@code Kind[2]}. */
	private static final Pattern SEGMENT = Pattern.compile("([^.\\[]+)(\\[\\d+\\])?");

	private final ImportConfig config;

	/**
	 * @param config the import rules
	 */
	public ImportUtil(ImportConfig config) {
		this.config = config;
	}

	/**
	 * Reads the tax file from the stream, always closing it, and hands the mapped values to the
	 * session. The session is touched only after the file was read and decrypted.
	 *
	 * @param in the tax file to import
	 * @param session the session of the open declaration
	 * @param password the password of the file, null or empty for none
	 * @param allowDelete passed on to {@code importData}: whether a null value removes a key
	 * @throws InvalidAuthenticationException if the file is protected and the password is missing or wrong
	 * @throws IOException if the file cannot be read or is no tax file
	 */
	public void doImport(InputStream in, DvbTaxCdSession session, @Nullable String password, boolean allowDelete)
			throws InvalidAuthenticationException, IOException {
		// The file is read and decrypted before the session is used, so a wrong password or an
		// unreadable file leaves the open declaration unchanged.
		Map<String, ModelItemDTO> source = TaxFile.readModel(in, password);
		Map<String, ModelItemDTO> values = new HashMap<String, ModelItemDTO>();
		for (Map.Entry<String, ModelItemDTO> entry : source.entrySet()) {
			String target = mapKey(entry.getKey());
			// Unmapped keys and null items are left out; an item whose value is null still goes
			// on.
			if (target != null && entry.getValue() != null) {
				// Only the value and the touched flag go into the new item.
				ModelItemDTO value = new ModelItemDTO(entry.getValue().getValue());
				if (entry.getValue().isTouched()) {
					value.setTouched();
				}
				// When two source keys map to the same target, the one iterated last wins.
				values.put(target, value);
			}
		}
		LOG.info("importing {} of {} values", values.size(), source.size());
		session.importData(values, allowDelete);
	}

	/**
	 * Maps a source key: the indices are taken off, the key is looked up, and each index goes
	 * back on the segment at the same position of the target key.
	 */
	private @Nullable String mapKey(String sourceKey) {
		List<String> indices = new ArrayList<String>();
		StringBuilder plain = new StringBuilder();
		Matcher m = SEGMENT.matcher(sourceKey);
		// Kinder.Kind[2].Name gives the plain key Kinder.Kind.Name and the indices "", "[2]", "".
		while (m.find()) {
			plain.append(plain.length() > 0 ? "." : "").append(m.group(1));
			indices.add(m.group(2) != null ? m.group(2) : "");
		}
		String target = config.getTargetKey(plain.toString());
		if (target == null) {
			return null;
		}
		String[] segments = target.split("\\.");
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < segments.length; i++) {
			// Indices go back by position, not by name. Source A.B[3] mapped to X.Y.Z gives
			// X.Y[3].Z. Extra target segments get no index, and source indices past the target's
			// length are dropped.
			result.append(i > 0 ? "." : "").append(segments[i]).append(i < indices.size() ? indices.get(i) : "");
		}
		return result.toString();
	}
}
