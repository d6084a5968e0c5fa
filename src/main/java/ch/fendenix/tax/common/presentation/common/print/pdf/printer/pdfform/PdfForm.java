package ch.fendenix.tax.common.presentation.common.print.pdf.printer.pdfform;

import java.io.File;

/**
 * A printable form: an AcroForm PDF template whose fields are data-model keys or resolver names,
 * and the document it belongs to.
 */
public class PdfForm {

	private final DokumentId dokumentId;
	private final File template;

	/**
	 * @param dokumentId the document the form belongs to
	 * @param template the AcroForm PDF template
	 */
	public PdfForm(DokumentId dokumentId, File template) {
		// Nothing is read here; the template is opened when the pages are filled.
		this.dokumentId = dokumentId;
		this.template = template;
	}

	/**
	 * @return the document the form belongs to
	 */
	public DokumentId getDokumentId() {
		return dokumentId;
	}

	/**
	 * @return the AcroForm PDF template
	 */
	public File getTemplate() {
		return template;
	}
}
