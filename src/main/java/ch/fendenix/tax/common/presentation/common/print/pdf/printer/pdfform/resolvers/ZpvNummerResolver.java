package ch.fendenix.tax.common.presentation.common.print.pdf.printer.pdfform.resolvers;

import ch.fendenix.tax.common.presentation.common.print.pdf.printer.pdfform.PdfPrinterInput;

/**
 * Fields {@code zpv:<data-model key>} get the person number (ZPV number) under the key, its digits
 * grouped by three with dots (e.g. {@code 123.456.789}); "" when absent.
 */
public class ZpvNummerResolver implements Resolver {

	private static final String PREFIX = "zpv:";

	@Override
	public boolean accepts(String fieldName) {
		return fieldName.startsWith(PREFIX);
	}

	@Override
	public String resolve(String fieldName, PdfPrinterInput input) {
		Object value = DataModelResolver.value(input, fieldName.substring(PREFIX.length()));
		String digits = value == null ? "" : String.valueOf(value).replaceAll("\\D", "");
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < digits.length(); i++) {
			// Dots are counted from the right: 1234567 becomes 1.234.567. Non-digits were stripped
			// first, so an already dotted value is regrouped.
			if (i > 0 && (digits.length() - i) % 3 == 0) {
				sb.append('.');
			}
			sb.append(digits.charAt(i));
		}
		return sb.toString();
	}
}
