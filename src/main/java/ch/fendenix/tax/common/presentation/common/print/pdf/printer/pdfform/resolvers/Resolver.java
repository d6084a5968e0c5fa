package ch.fendenix.tax.common.presentation.common.print.pdf.printer.pdfform.resolvers;

import ch.fendenix.tax.common.presentation.common.print.pdf.printer.pdfform.PdfPrinterInput;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Gives the value of the form fields whose names it accepts. In a chain, the first resolver that
 * accepts a field name resolves it.
 */
public interface Resolver {

	/**
	 * @param fieldName the fully qualified name of a form field
	 * @return whether this resolver gives the field's value
	 */
	boolean accepts(String fieldName);

	/**
	 * @param fieldName the fully qualified name of an accepted field
	 * @param input the data to print
	 * @return the field's text, null to leave the field untouched
	 */
	@Nullable String resolve(String fieldName, PdfPrinterInput input);
}
