package ch.fendenix.tax.common.presentation.common.print.pdf.printer.pdfform.resolvers;

import ch.fendenix.tax.common.presentation.common.print.pdf.printer.pdfform.PdfPrinterInput;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Leaves the fields whose names start with the given name untouched (e.g. page numbers, which
 * the page numbering writes).
 */
public class IgnoreResolver implements Resolver {

	private final String name;

	/**
	 * @param name the name (or first part of the names) of the fields to leave alone
	 */
	public IgnoreResolver(String name) {
		this.name = name;
	}

	@Override
	public boolean accepts(String fieldName) {
		// Prefix match: the name "p" also takes "page1" and "pX". The null result keeps the
		// template's text, e.g. for fields the page numbering writes later.
		return fieldName.startsWith(name);
	}

	@Override
	public @Nullable String resolve(String fieldName, PdfPrinterInput input) {
		return null;
	}
}
