/*
 * Prints the forms chosen by a subclass into one PDF and opens it in the PDF reader. Subclasses
 * supply the printable selection through buildMixedPrintableAction and the printer input through
 * buildPdfPrinterInput, and run calls them in that order. A null selection stops the print
 * silently, and a selection with no enabled form stops it with an error dialog. Failures while
 * printing are logged and shown as a warning, while a reader that cannot be launched gets an error
 * dialog.
 */
package ch.fendenix.tax.common.presentation.cd.action.menu;

import ch.fendenix.tax.common.presentation.bd.DvbTaxSession;
import ch.fendenix.tax.common.presentation.bd.cd.DvbTaxCdSession;
import ch.fendenix.tax.common.presentation.cd.TaxmeConfig;
import ch.fendenix.tax.common.presentation.cd.TaxmeController;
import ch.fendenix.tax.common.presentation.cd.action.ActionBase;
import ch.fendenix.tax.common.presentation.cd.action.MixedPrintableAction;
import ch.fendenix.tax.common.presentation.cd.items.IButtonItem;
import ch.fendenix.tax.common.presentation.cd.util.ButtonCommand;
import ch.fendenix.tax.common.presentation.cd.util.DialogUtil;
import ch.fendenix.tax.common.presentation.cd.util.LaunchUtil;
import ch.fendenix.tax.common.presentation.common.Mode;
import ch.fendenix.tax.common.presentation.common.print.FormRendererConfiguration;
import ch.fendenix.tax.common.presentation.common.print.PrintUtil;
import ch.fendenix.tax.common.presentation.common.print.pdf.printer.pdfform.PdfPrinterInput;
import ch.fendenix.tax.common.printing.PrintEntry;
import ch.fendenix.tax.common.transfer.dto.LocalizationHelper;

import java.io.File;
import java.util.List;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class MixedFilePrintAction extends ActionBase implements ButtonCommand {
    private static final Logger LOG = LoggerFactory.getLogger(MixedFilePrintAction.class);

    public MixedFilePrintAction() {
        // Default label, Ctrl+P shortcut and icon keys of the file print menu entry.
        this("menu.file.print", "Ctrl+P", "icon.menu.file.print");
    }

    public MixedFilePrintAction(final String name, final String shortcut, final String iconName) {
        super(name, shortcut, iconName);
    }

    @Override
    public void run() {
        final TaxmeController ctrl = TaxmeController.getInstance();
        final DvbTaxCdSession session = ctrl.getTmoCdSession();
        // Only in expert mode is the complete model touched and the controller updated, and this
        // happens before the subclass builds the print selection.
        if (ctrl.getMode() == Mode.EXPERT) {
            session.touchCompleteModel();
            ctrl.update();
        }
        final MixedPrintableAction printAction = buildMixedPrintableAction();
        if (printAction == null) {
            return;
        }

        // Example: three entries with none enabled stop here with the no-forms dialog; a single
        // enabled entry is enough to continue.
        final boolean anyEnabled = printAction.getPrintEntries().stream().anyMatch(PrintEntry::isFormularEnabled);
        if (!anyEnabled) {
            DialogUtil.showErrorDialog("message.printint.keine-formulare-ausgewaehlt");
            return;
        }

        final List<PrintEntry> printEntries = printAction.getPrintEntries();
        // The printer input is built with a new default renderer configuration, while printMixed
        // below receives the print action's own configuration.
        final PdfPrinterInput input = buildPdfPrinterInput(session, ctrl.getLocalizationHelper(), new FormRendererConfiguration());

        final LocalizationHelper localizationHelper = ctrl.getLocalizationHelper();
        final FormRendererConfiguration rendererConfiguration = printAction.getRendererConfiguration();
        final File targetDirectory = TaxmeConfig.getPdfOutputDir();

        try {
            final File pdfFile =
                PrintUtil.printMixed(session, input, printEntries, session.getImageSource(), localizationHelper,
                    rendererConfiguration, targetDirectory);

            // A false return from the reader launcher leads to an error dialog rather than the
            // warning used for print failures.
            if (!LaunchUtil.launchPdfReader(pdfFile.getAbsolutePath())) {
                DialogUtil.showErrorDialog("message.acroread.failed");
            }
        } catch (final Exception e) {
            LOG.error("Error printing", e);
            DialogUtil.showWarningDialog("message.printing.error");
        }
    }

    /**
     * If returns null, the print function stops execution
     */
    @Nullable
    protected abstract MixedPrintableAction buildMixedPrintableAction();

    /**
     * Receives the session, the controller's localization helper and a fresh renderer
     * configuration; the result must not be null since it goes straight to printMixed.
     */
    @NonNull
    protected abstract PdfPrinterInput buildPdfPrinterInput(@NonNull final DvbTaxSession session,
                                                            @NonNull final LocalizationHelper localizationHelper,
                                                            @NonNull final FormRendererConfiguration rendererConfiguration);

    @Override
    public void init(final IButtonItem buttonDTO) {
    }

    @Override
    public void execute(final IButtonItem buttonDTO) {
        run();
    }
}
