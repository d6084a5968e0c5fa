package ch.fendenix.tax.common.presentation.cd.util;

import ch.fendenix.tax.common.presentation.cd.Messages;
import ch.fendenix.tax.common.presentation.cd.TaxmeController;
import ch.fendenix.tax.common.presentation.common.print.PrintRequest;
import ch.fendenix.tax.common.presentation.common.print.PrintUtil;
import ch.fendenix.tax.common.presentation.common.print.ProgressListener;
import ch.fendenix.tax.common.transfer.failure.FormRendererException;

import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;

/**
 * Helper class to run a print job and render the forms to the given output stream.
 */
public class PrintJob implements IRunnableWithProgress {

	private final PrintRequest printRequest;
	private final OutputStream outputStream;

	/**
	 * Constructor.
	 *
	 * @param printRequest The print request encapsulating the
	 *        print job's properties.
	 * @param outputStream The stream the rendered pdf will be written to.
	 */
	public PrintJob(PrintRequest printRequest, OutputStream outputStream) {
		if (printRequest == null) {
			throw new NullPointerException("Print request cannot be null.");
		}
		if (outputStream == null) {
			throw new NullPointerException("Output stream cannot be null.");
		}
		this.printRequest = printRequest;
		this.outputStream = outputStream;
	}

	/**
	 * Perform the actual printing action (w/ progress report).
	 *
	 * @param mon The monitor to report to.
	 */
	@Override
	public void run(IProgressMonitor mon)
		throws InvocationTargetException, InterruptedException
	{
		// Total work equals the number of form keys, since each rendered form reports one unit.
		mon.beginTask(Messages.configurableTranslate("message.print.forms"), printRequest.getFormKeys().size());
		ProgressListener listener = new ProgressListener() {
			public void formRendered(int form) {
				mon.worked(1);
				if (mon.isCanceled()) {
					// Cancellation is signalled by interrupting the rendering thread; the renderer
					// must check the flag to stop.
					Thread.currentThread().interrupt();
				}
			}
		};

		TaxmeController ctrl = TaxmeController.getInstance();
		try {
			PrintUtil.print(
				ctrl.getTmoCdSession(),
				printRequest.withProgressListener(listener),
				outputStream,
				false);
		} catch (FormRendererException e) {
			// Wrapped so the progress dialog passes it on as InvocationTargetException to the
			// caller.
			throw new InvocationTargetException(e);
		}

		mon.done();
	}
}
