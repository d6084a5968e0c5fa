package ch.fendenix.tax.common.printing;

import ch.fendenix.tax.common.engine.DataResource;
import ch.fendenix.tax.common.engine.util.EngineUtil;
import ch.fendenix.tax.common.presentation.common.print.pdf.printer.pdfform.DokumentId;
import ch.fendenix.tax.common.presentation.common.print.pdf.printer.pdfform.PdfForm;
import ch.fendenix.tax.common.transfer.dto.ModelItemDTO;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Reads the print entries from the resource {@value #RESOURCE}: one line per entry,
 * {@code <document id>;<order>;<title key>;<templates>;<keys>}. The templates (comma separated
 * PDF file names) lie in the forms directory of the language; the entry is enabled when one of
 * the data-model keys (comma separated, table cells without row index) has a value.
 */
public final class PrintCatalogue {

	/** Name of the catalogue resource. */
	public static final String RESOURCE = "print";

	private PrintCatalogue() {
	}

	/**
	 * @param resource the data resource holding the catalogue
	 * @param formsDir the directory of the templates in the current language
	 * @param dataModel the data model that decides which entries are enabled
	 * @return the entries in catalogue order
	 */
	@SuppressWarnings("unchecked")
	public static List<PrintEntry> load(DataResource resource, File formsDir, Map<String, ModelItemDTO> dataModel) {
		List<PrintEntry> entries = new ArrayList<>();
		// The resource is fetched by RESOURCE, and its lines are found under the same name in the
		// returned map.
		for (String line : (List<String>) resource.get(RESOURCE, null, null).get(RESOURCE)) {
			// Limit -1 keeps trailing empty fields, so a line ending in an empty keys part still
			// has five parts.
			String[] parts = line.split(";", -1);
			if (parts.length != 5) {
				// One malformed line fails the whole catalogue rather than being skipped.
				throw new IllegalArgumentException("Bad print catalogue line: " + line);
			}
			// The order must be an integer; anything else throws NumberFormatException.
			DokumentId id = new DokumentId(parts[0].trim(), Integer.parseInt(parts[1].trim()));
			List<PdfForm> forms = new ArrayList<>();
			for (String template : parts[3].split(",")) {
				forms.add(new PdfForm(id, new File(formsDir, template.trim())));
			}
			// Catalogue entries carry PDF forms only, never a rendered form key.
			entries.add(new PrintEntry(parts[2].trim(), forms, null, hasData(dataModel, parts[4].split(","))));
		}
		return entries;
	}

	private static boolean hasData(Map<String, ModelItemDTO> dataModel, String[] keys) {
		List<String> wanted = Arrays.asList(keys);
		// Arrays.asList is fixed-size but allows replaceAll, which trims the keys in place.
		wanted.replaceAll(String::trim);
		// Any listed key with a non-blank value enables the entry. Row indices are stripped, so a
		// value in any row of a table counts.
		for (Map.Entry<String, ModelItemDTO> e : dataModel.entrySet()) {
			Object value = e.getValue() == null ? null : e.getValue().getValue();
			if (value != null && !value.toString().trim().isEmpty()
					&& wanted.contains(EngineUtil.removeTableIndices(e.getKey()))) {
				return true;
			}
		}
		return false;
	}
}
