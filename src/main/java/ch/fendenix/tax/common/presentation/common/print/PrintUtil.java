package ch.fendenix.tax.common.presentation.common.print;

import ch.fendenix.lib.pdfforms.Page;
import ch.fendenix.lib.pdfforms.PdfFormFiller;
import ch.fendenix.tax.common.presentation.bd.DvbTaxSession;
import ch.fendenix.tax.common.presentation.common.print.pdf.printer.pdfform.DokumentId;
import ch.fendenix.tax.common.presentation.common.print.pdf.printer.pdfform.DvbTaxPdfFormPrinter;
import ch.fendenix.tax.common.presentation.common.print.pdf.printer.pdfform.PdfForm;
import ch.fendenix.tax.common.presentation.common.print.pdf.printer.pdfform.PdfPrinterInput;
import ch.fendenix.tax.common.presentation.common.util.ImageSource;
import ch.fendenix.tax.common.printing.PrintEntry;
import ch.fendenix.tax.common.transfer.dto.LocalizationHelper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.apache.commons.collections4.MultiValuedMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Prints the PDF forms of print entries into one PDF file.
 */
public final class PrintUtil {
	private static final Logger LOG = LoggerFactory.getLogger(PrintUtil.class);

	private PrintUtil() {
	}

	/**
	 * Fills the PDF forms of the enabled entries and writes them into a new file
	 * {@code tax_*.pdf} of the target directory.
	 *
	 * @param session the session of the declaration (the input already carries its data)
	 * @param input the data and resolver chain; its forms and configuration are replaced by the
	 *            entries' forms and {@code cfg}
	 * @param entries the entries to print; those whose form is not enabled are skipped
	 * @param imageSource the images of the declaration (PDF forms need none)
	 * @param lh translates labels and the copy mark
	 * @param cfg the renderer configuration (copy mark)
	 * @param targetDirectory the directory of the new file
	 * @return the written PDF
	 * @throws Exception if a template cannot be read, no page results, or the file cannot be written
	 */
	public static File printMixed(DvbTaxSession session, PdfPrinterInput input, List<PrintEntry> entries,
			ImageSource imageSource, LocalizationHelper lh, FormRendererConfiguration cfg, File targetDirectory)
			throws Exception {
		List<PdfForm> forms = new ArrayList<>();
		for (PrintEntry entry : entries) {
			// Disabled entries and entries without a page list add nothing; the others keep the
			// entries' order.
			if (entry.isFormularEnabled() && entry.getPageList() != null) {
				forms.addAll(entry.getPageList());
			}
		}
		// A new input keeps the caller's data, logic model, numbering and resolvers but takes
		// these forms and cfg; the caller's input is not changed.
		PdfPrinterInput printInput = new PdfPrinterInput(input.getDataModel(), input.getLogicModel(), forms, lh,
				input.getPageNumberingAlgo(), input.getResolvers(), cfg);
		MultiValuedMap<DokumentId, Page> pages = new DvbTaxPdfFormPrinter().createPages(printInput);
		PdfFormFiller filler = new PdfFormFiller();
		filler.setCreator(FormRendererUtil.getApplicationVersion());
		// Pages are flattened in the same document order that createPages used for numbering, so
		// the printed numbers match the page positions.
		byte[] pdf = filler.createPDF(flattenPagesSorted(pages), true);
		if (pdf == null) {
			throw new IllegalStateException("No page to print");
		}
		// createTempFile picks a unique tax_*.pdf name, so repeated prints never overwrite each
		// other; nothing here deletes the file.
		File file = File.createTempFile("tax_", ".pdf", targetDirectory);
		Files.write(file.toPath(), pdf);
		LOG.info("Printed {} form(s) to {}", Integer.valueOf(forms.size()), file);
		return file;
	}

	/**
	 * @param pages pages by document
	 * @return the pages of all documents in document order, each document's pages in the order
	 *         they were added
	 */
	public static List<Page> flattenPagesSorted(MultiValuedMap<DokumentId, Page> pages) {
		List<Page> result = new ArrayList<>();
		// The TreeSet orders documents by print order, then id; the key order of the map itself is
		// not relied on.
		for (DokumentId id : new TreeSet<>(pages.keySet())) {
			result.addAll(pages.get(id));
		}
		return result;
	}
}
