/*
 * Fills form fields named label: plus a resource key with the translated text of that key from the
 * print input's localization helper, stripping the prefix before translating.
 */
package ch.fendenix.tax.common.presentation.common.print.pdf.printer.pdfform.resolvers;

import ch.fendenix.tax.common.presentation.common.print.pdf.printer.pdfform.PdfPrinterInput;

/**
 * Fields {@code label:<resource key>} get the translated text of the key.
 */
public class LabelResolver implements Resolver {

	private static final String PREFIX = "label:";

	@Override
	public boolean accepts(String fieldName) {
		return fieldName.startsWith(PREFIX);
	}

	@Override
	public String resolve(String fieldName, PdfPrinterInput input) {
		// For the field label:foo the key translated is foo.
		return input.getLocalizationHelper().translate(fieldName.substring(PREFIX.length()));
	}
}
