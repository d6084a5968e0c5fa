/*
 * Turns form keys or display-info objects into a PDF through a FormRenderer and, for interactive
 * printing, shows that PDF in a PDF reader under a cancelable progress dialog. printForms resolves
 * each FormKey to a wizard or expert display info through the controller, fetches the
 * "wizardprintbackground" expert form as a background, and hands everything to printAndShow.
 * printAndShow creates a temp PDF in the configured output directory, runs a PrintJob in the
 * dialog, and may let the user copy the result elsewhere. PrintJob renders through the file-based
 * printDirect, which chains down to the nine-argument printDirect that configures the renderer.
 * printFormsInBackground skips the dialog and renders straight into a caller's stream.
 */
package ch.fendenix.tax.common.presentation.cd.util;

import ch.fendenix.tax.common.presentation.bd.DvbTaxSession;
import ch.fendenix.tax.common.presentation.cd.Messages;
import ch.fendenix.tax.common.presentation.cd.TaxmeConfig;
import ch.fendenix.tax.common.presentation.cd.TaxmeController;
import ch.fendenix.tax.common.presentation.cd.dialog.TaxmeProgressMonitorDialog;
import ch.fendenix.tax.common.presentation.common.print.FormRenderer;
import ch.fendenix.tax.common.presentation.common.print.FormRendererFactory;
import ch.fendenix.tax.common.presentation.common.print.ProgressListener;
import ch.fendenix.tax.common.presentation.common.util.ImageSource;
import ch.fendenix.tax.common.transfer.dto.DisplayInfoDTO;
import ch.fendenix.tax.common.transfer.dto.ExpertDisplayInfoDTO;
import ch.fendenix.tax.common.transfer.dto.LocalizationHelper;
import ch.fendenix.tax.common.transfer.dto.WizardDisplayInfoDTO;
import ch.fendenix.tax.common.transfer.failure.FormRendererException;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.FileUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is used for printing.
 */
public final class PrintUtil {

	/**
	 * Only static methods are used; no instances are made.
	 */
	private PrintUtil() {}

	private static final Logger LOG = LoggerFactory.getLogger(PrintUtil.class);

	private static final String PDF_ENDING = ".pdf";

	/**
	 * Carries one print request into the progress dialog; its run method renders the PDF, launches
	 * the reader and reports progress on the dialog's monitor.
	 */
	private static class PrintJob implements IRunnableWithProgress {

		private final List<? extends DisplayInfoDTO> forms;

		private final boolean isCopy;

		private String watermark;

		private final String pdfPath;

		private final ExpertDisplayInfoDTO wizardBackground;

		public PrintJob(List<? extends DisplayInfoDTO> forms, boolean isCopy,
				String watermark, String pdfPath, ExpertDisplayInfoDTO wizardBackground) {
			this.pdfPath = pdfPath;
			this.forms = forms;
			this.isCopy = isCopy;
			this.watermark = watermark;
			this.wizardBackground = wizardBackground;
		}

		/**
		 * @see IRunnableWithProgress#run(IProgressMonitor)
		 */
		public void run(final IProgressMonitor mon)
				throws InvocationTargetException, InterruptedException {

			// Each of these is a one-second pause after the reader is launched, and each pause
			// counts as one unit of work.
			int NUMBER_OF_SLEEPS = 5;

			try {
				// Total work is one unit for preparing the file, one per rendered form and one per
				// pause; with 3 forms that is 3 + 1 + 5 = 9 units.
				mon.beginTask(Messages.getString("message.print.running"), this.forms.size() + 1
						+ NUMBER_OF_SLEEPS);

				mon.subTask(Messages.getString("message.print.forms"));
				File pdf = new File(this.pdfPath);
				// The PDF is removed only when the JVM exits, so the reader can still open it
				// after this job ends.
				pdf.deleteOnExit();
				mon.worked(1);

				// The renderer calls this once per finished form, which advances the monitor by
				// one of the per-form units.
				ProgressListener listener = new ProgressListener() {
					public void formRendered(final int form) {
						mon.worked(1);
					}
				};

				TaxmeController ctrl = TaxmeController.getInstance();
				printDirect(this.forms, this.isCopy, this.watermark, pdf,
						ctrl.getLocalisationHelper(), ctrl.getImageSource(),
						listener, this.wizardBackground);

				// Cancelling is checked only after rendering has finished; a cancelled job returns
				// normally without opening the reader, and printAndShow then reports false from
				// the monitor state.
				if (mon.isCanceled()) return;

				mon.subTask(Messages.getString("message.print.acroread"));
				// A failed launch is turned into PdfViewerException so that printAndShow can show
				// the reader-specific message instead of the generic one.
				if (!LaunchUtil.launchPdfReader(pdf.getAbsolutePath())) {
					throw new PdfViewerException("Failed to display PDF.");
				}
				// Keeps the dialog open for about five seconds after the launch, ticking once per
				// second.
				for (int i = 0; i < NUMBER_OF_SLEEPS; i++) {
					mon.worked(1);
					Thread.sleep(1000);
				}

				mon.done();

			} catch (FormRendererException e) {
				LOG.error("Error printing forms: ", e);
				throw new InvocationTargetException(e);
			} catch (PdfViewerException e) {
				LOG.error("Error opening PDF viewer: ", e);
				throw new InvocationTargetException(e);
			}
		}
	}

	/**
	 * Names a form by its key string plus a type; printForms treats any type other than WIZARD as
	 * an expert form.
	 */
	public static class FormKey {
		private final String key;

		private final int type;

		/** An expert form. The key is the form access key. */
		public static final int EXPERT = 1;

		/** A wizard form. The key is the wizard id. */
		public static final int WIZARD = 2;

		public FormKey(String key, int type) {
			this.key = key;
			this.type = type;
		}

		private int getType() {
			return this.type;
		}

		public String getKey() {
			return this.key;
		}

		/**
		 * @see java.lang.Object#equals(java.lang.Object)
		 */
		public boolean equals(Object o) {
			return (o instanceof FormKey) && ((FormKey) o).key.equals(this.key)
					&& ((FormKey) o).type == this.type;
		}

		/**
		 * @see java.lang.Object#hashCode()
		 */
		public int hashCode() {
			// Hashes the key with the type appended, e.g. key "abc" and type 2 hash as "abc2";
			// keys and types that are equal always give the same string, which keeps this
			// consistent with equals.
			return (this.key + this.type).hashCode();
		}
	}

	public static boolean printForms(List<FormKey> keys,
			boolean isCopy) {
		// Defaults to no save prompt.
		return printForms(keys, isCopy, false);
	}

	public static boolean printForms(List<FormKey> keys,
			boolean isCopy, boolean askForSave) {
		// Defaults to no watermark.
		return printForms(keys, isCopy, null, askForSave);
	}

	/**
	 * This starts a {@link TaxmeProgressMonitorDialog} after rendering the forms
	 * with {@link FormRenderer}.
	 * In the end it opens the PDF with the PDF reader.
	 *
	 * @param keys
	 * @param isCopy
	 * @param watermark
	 * @param askForSave
	 * @return <code>false</code> if the process was cancelled.
	 */
	public static boolean printForms(List<FormKey> keys,
			boolean isCopy, String watermark, boolean askForSave) {
		// With nothing to print, true is returned without opening any dialog, so an empty request
		// counts as not cancelled.
		if ((keys == null) || keys.isEmpty()) return true;

		List<DisplayInfoDTO> dispInfos = new ArrayList<DisplayInfoDTO>();

		TaxmeController ctrl = TaxmeController.getInstance();

		for (FormKey key : keys) {
			// Wizard keys go through the session's printing lookup; every other key is fetched as
			// an expert form with the literal 2 passed on unchanged.
			if (key.getType() == FormKey.WIZARD) {
				WizardDisplayInfoDTO form = ctrl.getTmoCdSession().
						getWizardDisplayInfoForPrinting(key.getKey());
				dispInfos.add(form);
			} else {
				ExpertDisplayInfoDTO form = ctrl.getExpertDisplayInfoDTO(key
						.getKey(), 2);
				dispInfos.add(form);
			}
		}
		// The background is fetched here even when every key is an expert form.
		ExpertDisplayInfoDTO background =
			ctrl.getExpertDisplayInfoDTO("wizardprintbackground", 2);
		// "tax_" becomes the prefix of the temp PDF's file name.
		return printAndShow(dispInfos, isCopy, watermark, "tax_", background, askForSave);
	}

	/**
	 * Renders without a dialog, temp file, reader or watermark; expert forms come first and wizard
	 * forms after, each group in list order, and any exception goes to the caller.
	 */
	public static void printFormsInBackground(DvbTaxSession taxCommSession,
			List<String> formAccessKeys, List<String> dataModelKeys, Locale locale,
			boolean isCopy, boolean useBoldFonts, OutputStream outputStream) throws Exception {

		List<DisplayInfoDTO> displayForms = new ArrayList<DisplayInfoDTO>();
		// expert forms
		if (formAccessKeys != null) {
			for (String key : formAccessKeys) {
				ExpertDisplayInfoDTO expertDisplayInfo =
					taxCommSession.getExpertDisplayInfo(key, locale, 2);
				displayForms.add(expertDisplayInfo);
			}
		}

		// wizard forms
		ExpertDisplayInfoDTO wizardBackground = null;
		if (dataModelKeys != null) {
			// The background is fetched only when at least one wizard key is given.
			if (dataModelKeys.size() > 0) {
				wizardBackground = taxCommSession.getExpertDisplayInfo(
						"wizardprintbackground", locale, 2);
			}
			for (String key : dataModelKeys) {
				WizardDisplayInfoDTO wizardDisplayInfo =
					taxCommSession.getWizardDisplayInfo(key);
				displayForms.add(wizardDisplayInfo);
			}
		}

		// With no forms at all the stream is left untouched.
		if (displayForms.size() == 0) return;

		FormRenderer renderer = 
			FormRendererFactory.createRenderEngine(
					0,
					TaxmeController.getInstance().getLocalisationHelper(), 
					TaxmeController.getInstance().getImageSource());
		renderer.setUseBoldFonts(useBoldFonts);
		if (wizardBackground != null) {
			renderer.setWizardBackground(wizardBackground);
		}
		renderer.render(displayForms, outputStream);
	}

	private static boolean printAndShow(
			List<? extends DisplayInfoDTO> forms, boolean isCopy,
			String watermark, String fileNamePrefix,
			ExpertDisplayInfoDTO wizardBackground, boolean askForSave) {
		try {
			File pdfOutputDir = TaxmeConfig.getPdfOutputDir();
			LOG.debug("PDF output dir: " + pdfOutputDir.getAbsolutePath() + ", exists: " + pdfOutputDir.exists());

			// createTempFile picks a unique name such as tax_<digits>.pdf; if the directory cannot
			// be used, the IOException lands in the catch below and shows the generic failure
			// message.
			File pdf = File.createTempFile(fileNamePrefix, PDF_ENDING, pdfOutputDir);

			PrintJob job = new PrintJob(forms, isCopy, watermark, pdf.getAbsolutePath(), wizardBackground);

			// Creates a cancelable progress monitor dialog.
			TaxmeProgressMonitorDialog dlg = new TaxmeProgressMonitorDialog(
					TaxmeController.getInstance().getShell());
			// Whatever the job throws reaches this method as InvocationTargetException or
			// InterruptedException.
			dlg.run(true, true, job);

			// The outcome depends only on whether the monitor was cancelled; a refused save prompt
			// does not change it.
			boolean result = !dlg.getProgressMonitor().isCanceled();
			// The save prompt appears only after an uncancelled run, when askForSave is set and
			// the user answers yes.
			if (result && askForSave && DialogUtil.showYesNoDialog(Messages.getString("message.print.save.pdf"))) {
				FileDialog fdlg = new FileDialog(TaxmeController.getInstance().getShell(), SWT.SAVE);
				fdlg.setFileName(TaxFileConfigHelper.getFileName(
						TaxmeController.getInstance().getTmoCdSession().getDataModel()));
				fdlg.setFilterPath(TaxmeConfig.getSaveDir().getAbsolutePath());
				fdlg.setFilterExtensions(new String[] {"*.pdf"});
				boolean finished = false;
				// Repeats until a file is written or the dialog is dismissed (null); ".pdf" is
				// appended case-insensitively, so "Return.PDF" is kept as is and "Return" becomes
				// "Return.pdf", and declining to replace an existing file reopens the dialog.
				while (!finished) {
					String file = fdlg.open();
					if (file == null) {
						finished = true;
					} else {
						if (!file.toLowerCase().endsWith(PDF_ENDING)) {
							file += PDF_ENDING;
						}
						File target = new File(file);
						if (target.exists()) {
							if (DialogUtil.showYesNoDialog(Messages.getString("message.print.save.pdf.replace"))) {
								FileUtils.copyFile(pdf, target);
								finished = true;
							}
						} else {
							 FileUtils.copyFile(pdf, target);
							 finished = true;
						}
					}
				}
			}

			return result;
		} catch (InvocationTargetException e) {
			Throwable cause = e.getTargetException();
			LOG.error("Error printing forms: ", e);
			// Only a PdfViewerException cause gets the reader-specific message; every other cause
			// gets the generic print failure.
			if (cause instanceof PdfViewerException) {
				DialogUtil.showErrorDialog(Messages.getString("message.acroread.failed"));
			} else {
				DialogUtil.showErrorDialog(Messages.getString("message.printfailed"));
			}
		} catch (InterruptedException e) {
			// An interruption is logged without any dialog.
			LOG.error("Error printing forms: ", e);
		} catch (IOException e) {
			LOG.error("Error printing forms: ", e);
			DialogUtil.showErrorDialog(Messages.getString("message.printfailed"));
		}
		// Each caught failure ends here and returns false, just as a cancelled run does.
		return false;
	}

	/**
	 * Wrapper method to print directly
	 *
	 * @param forms
	 * @param isCopy
	 * @param watermark
	 * @param dest
	 * @param locHelper
	 * @param imgSource
	 * @param progress
	 * @throws FormRendererException
	 */
	private static void printDirect(
			List<? extends DisplayInfoDTO> forms, boolean isCopy,
			String watermark, File dest, LocalizationHelper locHelper,
			ImageSource imgSource, ProgressListener progress,
			ExpertDisplayInfoDTO wizardBackground)
			throws FormRendererException {
		// A failure while closing, where the buffered PDF data is flushed, is reported as a
		// renderer failure.
		OutputStream out = null;
		try {
			// This method opens the file stream and closes it in finally; the inner printDirect
			// only wraps it and does not close it.
			out = new BufferedOutputStream(new FileOutputStream(dest));
			printDirect(forms, isCopy, watermark, out, locHelper, imgSource,
					progress, wizardBackground);
		} catch (FileNotFoundException e) {
			// A missing directory or an unwritable file surfaces as a FormRendererException, which
			// PrintJob treats as a print failure.
			throw new FormRendererException("No such file.", e);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException t) {
					throw new FormRendererException("Error closing file.", t);
				}
			}
		}
	}
	
	/**
	 * Print forms without a watermark.
	 * @param forms
	 * @param isCopy
	 * @param out
	 * @param locHelper
	 * @param imgSource
	 * @param progress
	 * @param wizardBackground
	 * @throws FormRendererException
	 */
	public static void printDirect(
			List<? extends DisplayInfoDTO> forms, boolean isCopy, 
			OutputStream out, LocalizationHelper locHelper, 
			ImageSource imgSource, ProgressListener progress, 
			ExpertDisplayInfoDTO wizardBackground)
		throws FormRendererException {
	
		// The watermark is null here, but isCopy still makes the inner call print the copy label;
		// the outline is always enabled.
		printDirect(forms, isCopy, null, true, out, locHelper, 
				imgSource, progress, wizardBackground);
		
	}

	/**
	 * Print forms with a watermark.
	 * 
	 * @param forms
	 * @param isCopy
	 * @param watermark
	 * @param out
	 * @param locHelper
	 * @param imgSource
	 * @param progress
	 * @param wizardBackground
	 * @throws FormRendererException
	 */
	public static void printDirect(final List<? extends DisplayInfoDTO> forms, 
			final boolean isCopy, final String watermark, final OutputStream out,
			final LocalizationHelper locHelper, final ImageSource imgSource, 
			final ProgressListener progress,
			final ExpertDisplayInfoDTO wizardBackground)
		throws FormRendererException {

		// The outline is always enabled on this path.
		printDirect(forms, isCopy, watermark, true, out, locHelper, 
				imgSource, progress, wizardBackground);
	}

	/**
	 * Main method for printing directly
	 * @param forms
	 * @param isCopy if true print a 'Kopie' instead of a watermark
	 * @param watermark the watermark to use if isCopy is false
	 * @param printOutline 
	 * @param out
	 * @param progress
	 * @throws FormRendererException
	 */
	public static void printDirect(final List<? extends DisplayInfoDTO> forms, final boolean isCopy, 
			final String watermark,    final boolean printOutline,
			final OutputStream out, final LocalizationHelper locHelper, 
			final ImageSource imgSource, final ProgressListener progress, 
			final ExpertDisplayInfoDTO wizardBackground) throws FormRendererException {
		OutputStream fos = null;

		try {
			// The caller keeps ownership of out; this method never closes it.
			fos = new BufferedOutputStream(out);
			// isCopy wins over any given watermark; a failed translation raises
			// LocalizationHelperException, rethrown below as FormRendererException.
			String watermarkToPrint = isCopy 
				? locHelper.translate("label.print.kopie", null)	: watermark;

			FormRenderer renderer = FormRendererFactory.createRenderEngine(
					0, locHelper, imgSource);

			// The progress listener is optional; without it the renderer reports nothing.
			if (progress != null) {
				renderer.addProgressListener(progress);
			}

			if (wizardBackground != null) {
				renderer.setWizardBackground(wizardBackground);
			}

			// watermarkToPrint is null when the copy flag is off and no watermark was given.
			renderer.setWatermark(watermarkToPrint);
			renderer.setPrintOutline(printOutline);
			renderer.render(forms, fos);
				
		} catch (LocalizationHelper.LocalizationHelperException e) {
			throw new FormRendererException("Error printig forms", e);
		}
	}
	
	/**
	 * to catch and differentiate problems with missing PDF viewer from other
	 * failures
	 */
	private static class PdfViewerException extends Exception {

		private static final long serialVersionUID = 2283963821878049195L;

		/**
		 * Kept separate from FormRendererException so the reader failure can be told apart when
		 * the job's exception is unwrapped.
		 */
		public PdfViewerException(String message) {
			super(message);
		}
	}
}
