package ch.fendenix.tax.common.presentation.cd.util;

import ch.fendenix.tax.common.presentation.cd.TaxmeConfig;
import ch.fendenix.tax.common.presentation.cd.TaxmeController;
import ch.fendenix.tax.common.presentation.cd.dialog.TaxmeProgressMonitorDialog;
import ch.fendenix.tax.common.presentation.common.print.PrintRequest;
import ch.fendenix.tax.common.transfer.dto.convert.AbstractConverter;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;

import org.apache.commons.io.IOUtils;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utilities to print forms to PDF and show them in a PDF reader.
 */
public final class PrintUtilCD {

	private static final Logger LOG = LoggerFactory.getLogger(PrintUtilCD.class);


	private PrintUtilCD() {
		/* Utility class. */
	}

	/**
	 * Print selected forms to a temporary PDF file.
	 * (Printing progress will be reported via the progress bar dialog.)
	 * @param printRequest The print request encapsulating the print job's
	 *        properties.
	 * @see #printForms(PrintRequest, boolean)
	 */
	public static boolean printForms(@NonNull PrintRequest printRequest) {
		if (printRequest == null) {
			throw new NullPointerException("Print request cannot be null.");
		}

		return printForms(printRequest, false);
	}

	/**
	 * Prints the selected forms to PDF (with progressbar and acroread call).
	 *
	 * @param printRequest The print request encapsulating the print job's
	 *        properties.
	 * @param askForSave Whether the user is asked to save the PDF to a
	 *        file of his choice instead of a temporary file.
	 * @return Boolean indicating success (true) or failure (false).
	 */
	public static boolean printForms(@NonNull PrintRequest printRequest, boolean askForSave) {
		if (printRequest == null) {
			throw new NullPointerException("Print request cannot be null.");
		}

		OutputStream outputStream = null;

		try {
			File pdf;
			if (askForSave) {
				if (!DialogUtil.showYesNoDialog("message.print.save.pdf")) {
					// Declining to save, or cancelling the file dialog below, counts as success,
					// not failure.
					return true;
				}
				FileDialog fileDialog = new FileDialog(
					TaxmeController.getInstance().getShell(),
					SWT.SAVE);
				fileDialog.setFileName(TaxFileConfig.getInstance().getFileName(TaxmeController.getInstance().getTmoCdSession()
					.getDataModel()));
				fileDialog.setFilterPath(TaxmeConfig.getSaveDir().getAbsolutePath());
				fileDialog.setFilterExtensions(new String[] {"*.pdf"});
				fileDialog.setOverwrite(true);


				String filePath = fileDialog.open();
				if (filePath == null) {
					return true;
				}
				// Appends the extension when the user omits it, e.g. "return" becomes
				// "return.pdf".
				if (!filePath.toLowerCase().endsWith(".pdf")) {
					filePath += ".pdf";
				}

				pdf = new File(filePath);
			} else {
				File pdfOutputDir = TaxmeConfig.getPdfOutputDir();
				// Temporary files are created in the configured output directory and are not
				// deleted here.
				pdf = File.createTempFile("tax_", ".pdf", pdfOutputDir);
			}

			outputStream = new BufferedOutputStream(new FileOutputStream(pdf));
			try {
				PrintJob job = new PrintJob(printRequest, outputStream);
				TaxmeProgressMonitorDialog dlg =
					new TaxmeProgressMonitorDialog(TaxmeController.getInstance().getShell());
				// Forked and cancelable; cancellation surfaces as InterruptedException and is
				// handled below without an error dialog.
				dlg.run(true, true, job);
			} finally {
				// close explicitly
				IOUtils.closeQuietly(outputStream);
			}

			// open in viewer
			if (LaunchUtil.launchPdfReader(pdf.getAbsolutePath())) {
				return true;
			}
			// The PDF was written; only opening it in a viewer failed.
			DialogUtil.showErrorDialog("message.acroread.failed");
		} catch (InvocationTargetException e) {
			LOG.error("Printing failed.", e);
			DialogUtil.showErrorDialog("message.printfailed");
		} catch (InterruptedException e) {
			LOG.debug("Printing interrupted.", e);
		} catch (IOException e) {
			LOG.error("Error printing forms.", e);
			DialogUtil.showErrorDialog("message.printfailed");
		} finally {
			IOUtils.closeQuietly(outputStream);
		}

		return false;
	}

	/**
	 * Create a new print request.
	 *
	 * @return The newly-created print request.
	 */
	public static PrintRequest newPrintRequest() {
		TaxmeController ctrl = TaxmeController.getInstance();
		AbstractConverter.ConverterContext ctx = new AbstractConverter.ConverterContext(
			ctrl.getLocalizationHelper(),
			ctrl.getTmoCdSession().getDataModel(),
			null);
		return new PrintRequest(ctx, ctrl.getImageSource());
	}
}
