package ch.fendenix.tax.common.presentation.cd;

import ch.fendenix.tax.common.presentation.bd.cd.DvbTaxCdSession;
import ch.fendenix.tax.common.presentation.cd.util.TaxFileConfig;

import java.io.File;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.eclipse.swt.widgets.Display;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes the open, unsaved declaration to an autosave file in the save folder at a fixed interval
 * ({@code autosave.interval.minutes}, default 5). The file has no password; its name is the
 * autosave prefix, the name of the declaration's file (or "new") and the autosave suffix.
 */
public final class Autosave {

	private static final Logger LOG = LoggerFactory.getLogger(Autosave.class);

	/** Configuration key of the interval in minutes. */
	public static final String INTERVAL_KEY = "autosave.interval.minutes";

	private static final int DEFAULT_INTERVAL_MINUTES = 5;

	/** The scheduled run; null when autosave is off. */
	private static @Nullable Runnable timer;

	private Autosave() {
		// static only
	}

	/**
	 * Starts the autosave timer on the UI thread; does nothing if it runs already.
	 */
	public static synchronized void startAutosave() {
		if (timer != null) {
			return;
		}
		// In milliseconds and at least one minute. The default 5 gives 300000, and 0 or a negative
		// value gives 60000.
		final int interval = Math.max(1, TaxmeConfig.getInt(INTERVAL_KEY, DEFAULT_INTERVAL_MINUTES)) * 60 * 1000;
		// Null off the UI thread, so this must be called on it.
		final Display display = Display.getCurrent();
		timer = new Runnable() {
			@Override
			public void run() {
				// A run left over from a stopped or replaced timer ends here instead of
				// rescheduling itself.
				if (timer != this) {
					return;
				}
				autosave();
				// Rescheduled after each save, so saves are spaced by the interval plus the time
				// the save takes.
				display.timerExec(interval, this);
			}
		};
		display.timerExec(interval, timer);
		LOG.info("Autosave started, every {} ms", interval);
	}

	/**
	 * Stops the autosave timer; safe when it never started.
	 */
	public static synchronized void stopAutosave() {
		if (timer == null) {
			return;
		}
		Display display = Display.getCurrent();
		if (display != null && !display.isDisposed()) {
			// A delay of -1 cancels the pending run.
			display.timerExec(-1, timer);
		}
		timer = null;
	}

	private static void autosave() {
		TaxmeController ctrl = TaxmeController.getInstance();
		DvbTaxCdSession session = ctrl.getTmoCdSession();
		// Nothing is written without an open declaration or when all changes are saved.
		if (session == null || !ctrl.isDeclarationOpen() || session.changesSaved()) {
			return;
		}
		File source = ctrl.isTempTaxfileEnabled() ? session.getSourceTaxFile() : session.getFile();
		// Only the last extension is removed, e.g. "a.b.tax" becomes "a.b".
		String name = source == null ? "new" : source.getName().replaceFirst("\\.[^.]*$", "");
		TaxFileConfig config = TaxFileConfig.getInstance();
		File file = new File(TaxmeConfig.getSaveDir(),
			config.getAutosavePrefix(session.getDataModel()) + name + config.getAutosaveSuffix());
		LOG.debug("Autosave to {}", file);
		session.autosave(file);
	}
}
