/*
 * Builds a single PDF from the print entries that a subclass supplies, then opens it in an
 * external reader. run first gathers every page of every entry. It passes them, with the session's
 * data and logic models and a fixed resolver list, to DvbTaxPdfFormPrinter. It then flattens the
 * per-document pages in sorted order and fills them into PDF bytes. Finally it writes those bytes
 * to a new temporary file in the configured output directory and launches the reader on it.
 * getPrintAction must be overridden, because run calls it first and the base version throws.
 */
package ch.fendenix.tax.common.presentation.cd.action;

import ch.fendenix.lib.pdfforms.Page;
import ch.fendenix.lib.pdfforms.PdfFormFiller;
import ch.fendenix.lib.pdfforms.pagenumbering.NOPPageNumberingAlgo;
import ch.fendenix.tax.common.presentation.bd.cd.DvbTaxCdSession;
import ch.fendenix.tax.common.presentation.cd.TaxmeConfig;
import ch.fendenix.tax.common.presentation.cd.TaxmeController;
import ch.fendenix.tax.common.presentation.cd.items.IButtonItem;
import ch.fendenix.tax.common.presentation.cd.util.ButtonCommand;
import ch.fendenix.tax.common.presentation.cd.util.DialogUtil;
import ch.fendenix.tax.common.presentation.cd.util.LaunchUtil;
import ch.fendenix.tax.common.presentation.common.print.FormKey;
import ch.fendenix.tax.common.presentation.common.print.PrintUtil;
import ch.fendenix.tax.common.presentation.common.print.pdf.printer.pdfform.DokumentId;
import ch.fendenix.tax.common.presentation.common.print.pdf.printer.pdfform.DvbTaxPdfFormPrinter;
import ch.fendenix.tax.common.presentation.common.print.pdf.printer.pdfform.PdfForm;
import ch.fendenix.tax.common.presentation.common.print.pdf.printer.pdfform.PdfPrinterInput;
import ch.fendenix.tax.common.presentation.common.print.pdf.printer.pdfform.resolvers.CheckboxResolver;
import ch.fendenix.tax.common.presentation.common.print.pdf.printer.pdfform.resolvers.DataModelResolver;
import ch.fendenix.tax.common.presentation.common.print.pdf.printer.pdfform.resolvers.IgnoreResolver;
import ch.fendenix.tax.common.presentation.common.print.pdf.printer.pdfform.resolvers.LabelResolver;
import ch.fendenix.tax.common.presentation.common.print.pdf.printer.pdfform.resolvers.NestedTableResolver;
import ch.fendenix.tax.common.presentation.common.print.pdf.printer.pdfform.resolvers.Resolver;
import ch.fendenix.tax.common.presentation.common.print.pdf.printer.pdfform.resolvers.SelectListCheckboxResolver;
import ch.fendenix.tax.common.presentation.common.print.pdf.printer.pdfform.resolvers.YearResolver;
import ch.fendenix.tax.common.presentation.common.print.pdf.printer.pdfform.resolvers.ZpvNummerResolver;
import ch.fendenix.tax.common.printing.PrintEntry;
import ch.fendenix.tax.common.transfer.failure.NotYetImplementedException;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.collections4.MultiValuedMap;
import org.apache.commons.io.IOUtils;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mixed Form Version.
 */
public class MixedFilePrintFormAction extends ActionBase implements ButtonCommand {
	private static final Logger LOG = LoggerFactory.getLogger(MixedFilePrintFormAction.class);

	/**
	 * Uses the default print menu name, the Ctrl+P accelerator and the print icon key.
	 */
	public MixedFilePrintFormAction() {
		this( "menu.file.print", "Ctrl+P", "icon.menu.file.print");
	}

	/**
	 * Lets subclasses reuse the whole print flow under their own menu name, accelerator and icon.
	 */
	protected MixedFilePrintFormAction(final String name, final String accelerator, final String icon) {
		super(name, accelerator, icon);
	}

	/**
	 * The button item needs no setup here; all work happens when run executes.
	 */
	@Override
	public void init(final IButtonItem buttonItem) {
	}

	/**
	 * The item is ignored, so a button press runs the same flow as the menu action.
	 */
	@Override
	public void execute(final IButtonItem item) {
		run();
	}

	@Override
	public void run() {
		TaxmeController ctrl = TaxmeController.getInstance();

		DvbTaxCdSession session = ctrl.getTmoCdSession();

		// This is called before anything else is built, so a subclass that does not override it
		// fails here with NotYetImplementedException.
		@NonNull MixedPrintableAction printAction = getPrintAction();
		// Entries without a page list are skipped. The pages of the remaining entries are
		// concatenated in entry order into one form list for the printer.
		List<PdfForm> allForms = printAction.getPrintEntries()
			.stream()
			.filter(e -> e.getPageList() != null)
			.flatMap(e -> e.getPageList().stream())
			.collect(Collectors.toList());
		List<FormKey> formKeys = printAction.getPrintEntries()
			.stream()
			.filter(e -> e.getFormKey() != null)
			.map(PrintEntry::getFormKey)
			.collect(Collectors.toList());

		DvbTaxPdfFormPrinter printer = new DvbTaxPdfFormPrinter();
		// The data model must be present, or requireNonNull throws. The resolvers are passed as a
		// list in this fixed order, ending with the data-model resolver configured for localized
		// text.
		@NonNull PdfPrinterInput input = new PdfPrinterInput(
				Objects.requireNonNull(session.getDataModel()),
				session.getLogicModel(),
				allForms,
				ctrl.getLocalizationHelper(),
				new NOPPageNumberingAlgo(),
				Arrays.asList(new Resolver[] {
						new LabelResolver(),
						new ZpvNummerResolver(),
						new YearResolver(),
						new CheckboxResolver.CheckboxTrueResolver(),
						new CheckboxResolver.CheckboxFalseResolver(),
						new SelectListCheckboxResolver(),
						new SelectListCheckboxResolver("select-zivilstand", "X", "")
								.withEntryMapping("6", "2")
								.withEntryMapping("9", "5")
								.withEntryMapping("8", "4")
								.withEntryMapping("7", "3"),
						new IgnoreResolver("pagenum"),
						new NestedTableResolver(),
						new DataModelResolver(DataModelResolver.Localization.LOCALIZED_TEXT) }),
				printAction.getRendererConfiguration());
		MultiValuedMap<DokumentId, Page> pages = null;
		// A failure while creating pages is logged and shown as a warning dialog, and it ends the
		// action before any file is written.
		try {
			pages = printer.createPages(input);
		} catch (Exception e) {
			LOG.error("Error printing", e);
			DialogUtil.showWarningDialog("message.printing.error");
			return;
		}

		try {
			// Pages come back grouped by document id; PrintUtil flattens them into one sorted list
			// before filling.
			List<Page> pageList = PrintUtil.flattenPagesSorted(pages);
			PdfFormFiller pdfFormFiller = new PdfFormFiller();
			byte[] pdfBytes = pdfFormFiller.createPDF(pageList, true);
			// A null result is reported to the user as no forms having been selected, and no file
			// is created.
			if (pdfBytes == null) {
				DialogUtil.showErrorDialog("message.printint.keine-formulare-ausgewaehlt");
				return;
			}
			@NonNull File pdfOutputDir = TaxmeConfig.getPdfOutputDir();
			// createTempFile picks a new unique tax_*.pdf name in the output directory, so
			// repeated prints do not overwrite each other. The file is left in place for the
			// reader.
			@NonNull File pdfFile = File.createTempFile("tax_", ".pdf", pdfOutputDir);
			// Both streams are closed when this block ends, so the file is fully flushed before
			// the reader is launched on its path.
			try (
					InputStream pdfIn = new ByteArrayInputStream(pdfBytes);
					OutputStream fileOut = new BufferedOutputStream(new FileOutputStream(pdfFile))
			) {
				IOUtils.copyLarge(pdfIn, fileOut);
			}
			// A false return means the reader could not be started; this only shows an error
			// dialog, and the PDF file remains.
			if (!LaunchUtil.launchPdfReader(pdfFile.getAbsolutePath())) {
				DialogUtil.showErrorDialog("message.acroread.failed");
			}
		} catch (Exception e) {
			// Any failure from flattening through launching is wrapped in an unchecked
			// IllegalStateException rather than shown to the user in a dialog.
			throw new IllegalStateException("FIXME: should not see me", e);
		}
	}

	/**
	 * Subclasses override this to supply the entries and renderer configuration to print; the base
	 * version always throws.
	 */
	public @NonNull MixedPrintableAction getPrintAction() {
		throw new NotYetImplementedException("Please implement this in a subclass");
	}
}
