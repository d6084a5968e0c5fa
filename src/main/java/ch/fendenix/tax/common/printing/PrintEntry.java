package ch.fendenix.tax.common.printing;

import ch.fendenix.tax.common.presentation.common.print.FormKey;
import ch.fendenix.tax.common.presentation.common.print.pdf.printer.pdfform.PdfForm;

import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * One printable form of the print dialog: its title, its PDF forms and whether the declaration
 * holds data for it.
 */
public class PrintEntry {

	private final String titleKey;
	/**
	 * Neither the PDF forms nor the rendered form key is required; both may be null.
	 */
	private final @Nullable List<PdfForm> pageList;
	private final @Nullable FormKey formKey;
	/**
	 * Decided once when the entry is built; later edits of the data model do not change it.
	 */
	private final boolean formularEnabled;

	/**
	 * @param titleKey the resource key of the title
	 * @param pageList the PDF forms, null for none
	 * @param formKey the rendered form, null for none
	 * @param formularEnabled whether the declaration holds data for the form
	 */
	public PrintEntry(String titleKey, @Nullable List<PdfForm> pageList, @Nullable FormKey formKey,
			boolean formularEnabled) {
		this.titleKey = titleKey;
		this.pageList = pageList;
		this.formKey = formKey;
		this.formularEnabled = formularEnabled;
	}

	/**
	 * @return the resource key of the title
	 */
	public String getTitleKey() {
		return titleKey;
	}

	/**
	 * @return the PDF forms, null for none
	 */
	public @Nullable List<PdfForm> getPageList() {
		return pageList;
	}

	/**
	 * @return the rendered form, null for none
	 */
	public @Nullable FormKey getFormKey() {
		return formKey;
	}

	/**
	 * @return whether the declaration holds data for the form, i.e. it may be printed
	 */
	public boolean isFormularEnabled() {
		return formularEnabled;
	}
}
