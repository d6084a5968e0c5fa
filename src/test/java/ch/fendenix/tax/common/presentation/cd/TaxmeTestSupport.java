package ch.fendenix.tax.common.presentation.cd;

import ch.fendenix.tax.common.engine.DataResourceBase;
import ch.fendenix.tax.common.presentation.cd.util.FileSystemResourceProvider;
import ch.fendenix.tax.common.presentation.cd.util.TaxFileConfig;

import java.io.File;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.jboss.weld.environment.se.Weld;

/**
 * Starts the program once per test run as {@link TaxmeLauncher} does, without the blocking event loop.
 */
public final class TaxmeTestSupport {

	private static boolean weldStarted;

	private TaxmeTestSupport() {
	}

	/**
	 * Loads the shipped configuration, starts Weld and the controller with its main window (once).
	 *
	 * @return the started controller
	 */
	public static synchronized TaxmeController start() {
		TaxmeController ctrl;
		if (!weldStarted) {
			weldStarted = true;
			TaxmeConfig.load(new File("config/cd/taxme.properties"));
			TaxmeConfig.setDataResource(new DataResourceBase(new FileSystemResourceProvider()));
			try {
				TaxFileConfig.getInstance();
			} catch (IllegalStateException notYetSet) {
				TaxFileConfig.setInstance(new TaxFileConfig());
			}
			System.setProperty("org.jboss.weld.se.archive.isolation", "false");
			new Weld().initialize();
			TaxmeConfig.check();
		}
		ctrl = TaxmeController.getInstance();
		if (ctrl.getShell() == null || ctrl.getShell().isDisposed()) {
			Shell splash = new Shell(Display.getDefault());
			ctrl.startup(new ProgressBar(splash, SWT.NONE));
			splash.close();
		}
		return ctrl;
	}

	/**
	 * Runs the pending UI events.
	 */
	public static void flush() {
		while (Display.getDefault().readAndDispatch()) {
			// run until idle
		}
	}
}
