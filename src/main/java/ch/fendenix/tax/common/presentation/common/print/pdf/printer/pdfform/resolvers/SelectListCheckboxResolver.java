package ch.fendenix.tax.common.presentation.common.print.pdf.printer.pdfform.resolvers;

import ch.fendenix.tax.common.presentation.common.print.pdf.printer.pdfform.PdfPrinterInput;

import java.util.HashMap;
import java.util.Map;

/**
 * One box per option of a choice item: the field {@code <prefix>:<data-model key>:<code>} gets the
 * checked value when the item's option value (mapped through the entry mapping) is the code, else
 * the unchecked value.
 */
public class SelectListCheckboxResolver implements Resolver {

	private final String prefix;
	private final String checkedValue;
	private final String uncheckedValue;
	/**
	 * withEntryMapping changes this instance, so set up the mappings before the resolver is
	 * shared.
	 */
	private final Map<String, String> entryMapping = new HashMap<>();

	/**
	 * Boxes {@code select:<data-model key>:<option value>}, checked with "X".
	 */
	public SelectListCheckboxResolver() {
		this("select", "X", "");
	}

	/**
	 * @param fieldPrefix the first part of the field names
	 * @param checkedValue the text of a checked box
	 * @param uncheckedValue the text of an unchecked box
	 */
	public SelectListCheckboxResolver(String fieldPrefix, String checkedValue, String uncheckedValue) {
		this.prefix = fieldPrefix + ":";
		this.checkedValue = checkedValue;
		this.uncheckedValue = uncheckedValue;
	}

	/**
	 * Prints an option of the model on the box of another code.
	 *
	 * @param modelCode the option value in the model
	 * @param formCode the code of the box on the form
	 * @return this resolver
	 */
	public SelectListCheckboxResolver withEntryMapping(String modelCode, String formCode) {
		entryMapping.put(modelCode, formCode);
		return this;
	}

	@Override
	public boolean accepts(String fieldName) {
		// A second colon after the prefix is needed, so select:Key alone is left to later
		// resolvers. The last colon splits key from code, so a key may contain colons but a code
		// may not.
		return fieldName.startsWith(prefix) && fieldName.lastIndexOf(':') > prefix.length();
	}

	@Override
	public String resolve(String fieldName, PdfPrinterInput input) {
		int sep = fieldName.lastIndexOf(':');
		Object value = DataModelResolver.value(input, fieldName.substring(prefix.length(), sep));
		if (value == null) {
			return uncheckedValue;
		}
		String code = String.valueOf(value);
		// The mapping applies to the model value before the comparison. With withEntryMapping("2",
		// "B"), select:Key:B is checked when the item is 2; unmapped values are compared as they
		// are.
		return entryMapping.getOrDefault(code, code).equals(fieldName.substring(sep + 1)) ? checkedValue : uncheckedValue;
	}
}
