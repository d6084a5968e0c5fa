/*
 * Fills the one field named steuerjahr with the year from the application configuration, read on
 * each call rather than from the print input.
 */
package ch.fendenix.tax.common.presentation.common.print.pdf.printer.pdfform.resolvers;

import ch.fendenix.tax.common.integration.conf.ApplicationConfig;
import ch.fendenix.tax.common.presentation.common.print.pdf.printer.pdfform.PdfPrinterInput;

/**
 * The field {@code steuerjahr} gets the tax year of the declaration.
 */
public class YearResolver implements Resolver {

	private static final String FIELD = "steuerjahr";

	@Override
	public boolean accepts(String fieldName) {
		// An exact match, so a name like steuerjahr2 goes on to later resolvers in the chain.
		return FIELD.equals(fieldName);
	}

	@Override
	public String resolve(String fieldName, PdfPrinterInput input) {
		return String.valueOf(ApplicationConfig.getInstance().getJahr());
	}
}
