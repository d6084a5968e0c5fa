package ch.fendenix.tax.common.presentation.cd.util;

import ch.fendenix.lib.update.OsUtil;
import ch.fendenix.tax.common.presentation.cd.TaxmeConfig;

import java.io.IOException;
import java.util.Arrays;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Display;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * File launching utilities.
 */
public final class LaunchUtil {

	private static final Logger LOG = LoggerFactory.getLogger(LaunchUtil.class);


	private LaunchUtil() {
		/* Utility class. */
	}

	/**
	 * Launch file using the operating systems default handlers.
	 *
	 * @param filepath The name of the file to open.
	 * @return <code>true</code> if the file was successfully launched,
	 *         <code>false</code> if anything went wrong.
	 */
	public static boolean launch(@NonNull String filepath) {

		if (filepath == null) {
			throw new NullPointerException("File name cannot be null.");
		}

		boolean success;
		// A current display means we are already on the UI thread and can launch directly.
		if (Display.getCurrent() != null) {
			success = Program.launch(filepath);
		} else {
			// Off the UI thread the launch is marshalled through syncExec, which blocks until it
			// has run.
			ProgramLaunchRunnable plr = new ProgramLaunchRunnable(filepath);
			try {
				Display.getDefault().syncExec(plr);
				success = plr.isSuccess();
			} catch (SWTException e) {
				// Thrown for example when the display is already disposed; reported as failure
				// instead of propagating.
				success = false;
				LOG.error("Failed to launch default program.", e);
			}
		}
		return success;
	}

	/**
	 * Launch a file using the given program.
	 * Using this method ensures compatibility with the Mac OS where the
	 * program given must be an app.<br>
	 * If the program specified is not specified or the setting is
	 * disabled (or empty) the systems' default applications will be used.
	 *
	 * @param useConfigKey Configuration parameter to check whether the
	 *        custom program is enabled.
	 * @param programPathKey Configuration parameter to retrieve the
	 *        apps's path.
	 * @param filepath The file to open.
	 * @return <code>true</code> if the launch request was successfully
	 *         processed, <code>false</code> otherwise.
	 * @see TaxmeConfig#getBoolean(String)
	 * @see TaxmeConfig#getString(String)
	 */
	public static boolean launch(
		@NonNull String useConfigKey,
		@NonNull String programPathKey,
		@NonNull String filepath)
	{

		if (useConfigKey == null || programPathKey == null || filepath == null) {
			throw new NullPointerException("Invalid null argument.");
		}

		boolean useConfig = TaxmeConfig.getBoolean(useConfigKey);
		String programPath = TaxmeConfig.getString(programPathKey);
		// A disabled setting, a missing path or an empty path all fall back to the system default
		// handler.
		if (!useConfig || programPath == null || programPath.isEmpty()) {
			LOG.debug("'" + filepath + "': no user program specified use system default.");
			return launch(filepath);
		}

		String[] cmd;
		// On macOS "open -a" takes an app bundle name or path, which cannot be executed directly.
		if (OsUtil.isOsMac()) {
			/*
			 * Note: To use a concrete app bundle under Mac OS it must be
			 * specified explicitly.
			 */
			cmd = new String[] {
				"open",
				"-a",
				programPath,
				filepath
			};
		} else {
			// The array form passes paths containing spaces as single arguments without shell
			// parsing.
			cmd = new String[] { programPath, filepath };
		}

		try {
			LOG.debug("Open file with command: '" + Arrays.toString(cmd) + "'");
			Runtime.getRuntime().exec(cmd);
			// Success only means the process started; its exit status is not checked.
			return true;
		} catch (IOException e) {
			LOG.error("Failed to start user-specified program: '" + Arrays.toString(cmd) + "'", e);
			return false;
		}
	}

	/**
	 * Launches a PDF reader to show the given PDF file, using the
	 * PDF reader specified in the configuration if available.
	 *
	 * @see Program#launch(String)
	 */
	public static boolean launchPdfReader(@NonNull String filepath) {
		return launch("acroread.path.use", "acroread.path", filepath);
	}

	/**
	 * Same as {@link Program#launch(String)} but using the web browser
	 * specified in the configuration if available.
	 *
	 * @param filepath The file or URL to open.
	 * @return <code>true</code> if successful.
	 */
	public static boolean launchBrowser(@NonNull String filepath) {
		return launch("browser.path.use", "browser.path", filepath);
	}

	/**
	 * Launch OS program in the UI interface.
	 */
	private static class ProgramLaunchRunnable
		implements Runnable
	{

		private final String filename;
		/**
		 * Written on the UI thread and read by the caller after syncExec, hence volatile.
		 */
		private volatile boolean success;

		/**
		 * Constructor.
		 *
		 * @param filename The filename to open.
		 */
		public ProgramLaunchRunnable(String filename) {
			assert filename != null;
			this.filename = filename;
		}

		/**
		 * {@inheritDoc}.
		 */
		@Override
		public void run() {
			success = Program.launch(filename);
		}

		/**
		 * @return <code>true</code> if the file was launched successfully.
		 */
		public boolean isSuccess() {
			return success;
		}
	}
}
