/*
 * Supplies the two hooks of the mixed print flow. One builds the print choice from a dialog; the
 * other builds the printer input that renders the chosen forms into one PDF. The catalogue entries
 * are loaded against the session's current data model, and every print-all action of the registry
 * becomes a choice over those same entries. The dialog offers both the single entries and these
 * choices. The printer input starts with an empty form list and the NOP page numbering, and its
 * resolvers fill the form fields from labels, the data model and fixed value mappings.
 */
package ch.fendenix.tax.common.presentation.cd.action.menu;

import ch.fendenix.lib.pdfforms.pagenumbering.NOPPageNumberingAlgo;
import ch.fendenix.tax.common.presentation.bd.DvbTaxSession;
import ch.fendenix.tax.common.presentation.cd.TaxmeConfig;
import ch.fendenix.tax.common.presentation.cd.TaxmeController;
import ch.fendenix.tax.common.presentation.cd.action.ActionRegistry;
import ch.fendenix.tax.common.presentation.cd.action.MixedPrintableAction;
import ch.fendenix.tax.common.presentation.cd.action.PrintableActionBase;
import ch.fendenix.tax.common.presentation.cd.dialog.MixedPrintDialog;
import ch.fendenix.tax.common.presentation.common.print.FormRendererConfiguration;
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
import ch.fendenix.tax.common.printing.PrintCatalogue;
import ch.fendenix.tax.common.printing.PrintEntry;
import ch.fendenix.tax.common.transfer.dto.LocalizationHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * File &gt; Print (menu, toolbar, Ctrl+P and the form command {@code /print.cmd}): the print
 * dialog offers the forms of the print catalogue and the print-all actions; the choice is printed
 * into one PDF.
 */
public class FilePrintAction extends MixedFilePrintAction {

	/**
	 * Throws NullPointerException when the session has no data model, before any dialog is shown.
	 */
	@Override
	protected @Nullable MixedPrintableAction buildMixedPrintableAction() {
		final TaxmeController ctrl = TaxmeController.getInstance();
		// The entries are read on every run: which are enabled depends on the current data.
		final List<PrintEntry> entries = PrintCatalogue.load(TaxmeConfig.getDataResource(),
			new File(TaxmeConfig.getFormImagesDir()), Objects.requireNonNull(ctrl.getTmoCdSession().getDataModel()));
		// One choice is built for each registered print action, in registry order, each over the
		// same entry list the dialog shows, so a print-all choice and a single selection refer to
		// the same entries.
		final List<MixedPrintableAction> printAll = new ArrayList<>();
		for (final PrintableActionBase action : ActionRegistry.getInstance().getPrintActions()) {
			printAll.add(action.toMixedPrintableAction(entries));
		}
		final MixedPrintDialog dialog = new MixedPrintDialog(ctrl.getShell(), entries, printAll);
		dialog.open();
		// null after Cancel or when nothing was chosen
		return dialog.getMixedPrintableAction();
	}

	/**
	 * The resolvers are passed as a fixed list. The civil-status select list marks with "X" or ""
	 * and maps the entry values 6, 9, 8 and 7 to 2, 5, 4 and 3. Fields named "pagenum" go to the
	 * ignore resolver, and the data-model resolver uses localized text. Every value comes from the
	 * session passed in, not from the controller, and the data model must be non-null or a
	 * NullPointerException is thrown.
	 */
	@Override
	protected @NonNull PdfPrinterInput buildPdfPrinterInput(@NonNull final DvbTaxSession session,
		@NonNull final LocalizationHelper localizationHelper,
		@NonNull final FormRendererConfiguration rendererConfiguration) {
		// The forms come from the chosen entries when printing.
		return new PdfPrinterInput(
			Objects.requireNonNull(session.getDataModel()),
			session.getLogicModel(),
			Collections.emptyList(),
			localizationHelper,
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
			rendererConfiguration);
	}
}
