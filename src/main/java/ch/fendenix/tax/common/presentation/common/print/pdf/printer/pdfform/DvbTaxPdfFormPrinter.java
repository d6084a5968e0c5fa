package ch.fendenix.tax.common.presentation.common.print.pdf.printer.pdfform;

import ch.fendenix.lib.pdfforms.Page;
import ch.fendenix.lib.pdfforms.PdfFormFiller;
import ch.fendenix.tax.common.presentation.common.print.PrintUtil;
import ch.fendenix.tax.common.presentation.common.print.pdf.printer.pdfform.resolvers.Resolver;

import java.io.IOException;

import org.apache.commons.collections4.MultiValuedMap;
import org.apache.commons.collections4.multimap.ArrayListValuedHashMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fills the PDF forms of a print job from the data model: every field of a template gets the
 * value of the first resolver of the chain that accepts its name.
 */
public class DvbTaxPdfFormPrinter {
	private static final Logger LOG = LoggerFactory.getLogger(DvbTaxPdfFormPrinter.class);

	/** Resource key of the copy mark. */
	public static final String COPY_MARK_KEY = "label.print.kopie";

	/**
	 * @param input the data, the forms and the resolver chain
	 * @return one page per form, by document, in the order of the forms
	 * @throws IOException if a template cannot be read
	 */
	public MultiValuedMap<DokumentId, Page> createPages(PdfPrinterInput input) throws IOException {
		PdfFormFiller filler = new PdfFormFiller();
		// Translated once per job; null when the configuration has no copy mark.
		String watermark = input.getRendererConfiguration().isCopyWatermark()
				? input.getLocalizationHelper().translate(COPY_MARK_KEY)
				: null;
		MultiValuedMap<DokumentId, Page> pages = new ArrayListValuedHashMap<>();
		for (PdfForm form : input.getForms()) {
			Page page = new Page(form.getTemplate());
			for (String field : filler.getFieldNames(form.getTemplate())) {
				// Resolvers are tried in list order, and the first accepting one ends the search.
				// Any resolver after DataModelResolver, which accepts every name, is never
				// reached.
				for (Resolver resolver : input.getResolvers()) {
					if (resolver.accepts(field)) {
						String value = resolver.resolve(field, input);
						// null leaves the field untouched
						if (value != null) {
							page.setValue(field, value);
						}
						break;
					}
				}
			}
			page.setWatermark(watermark);
			pages.put(form.getDokumentId(), page);
			LOG.debug("Filled {} from {}", form.getDokumentId(), form.getTemplate());
		}
		// Numbering runs after all pages are filled, in the order PrintUtil writes them, so the
		// numbers match the final positions.
		input.getPageNumberingAlgo().applyPageNumbers(PrintUtil.flattenPagesSorted(pages));
		return pages;
	}
}
