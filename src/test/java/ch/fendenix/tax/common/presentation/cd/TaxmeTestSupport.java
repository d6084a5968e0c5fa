package ch.fendenix.tax.common.presentation.cd;

import ch.fendenix.tax.common.engine.DataResourceBase;
import ch.fendenix.tax.common.presentation.cd.items.IValueItem;
import ch.fendenix.tax.common.presentation.cd.parts.TextPart;
import ch.fendenix.tax.common.presentation.cd.util.FileSystemResourceProvider;
import ch.fendenix.tax.common.presentation.cd.util.TaxFileConfig;

import java.io.File;
import java.lang.reflect.Field;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.jboss.weld.environment.se.Weld;

/**
 * Starts the program once per test run as {@link TaxmeLauncher} does, without the blocking event loop.
 */
public final class TaxmeTestSupport {

	/**
	 * Static for the whole test run, so Weld and the configuration are set up only by the first
	 * call in the JVM.
	 */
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
			// Set before the setup runs, so a setup that throws is not tried again by later calls.
			weldStarted = true;
			TaxmeConfig.load(new File("config/cd/taxme.properties"));
			TaxmeConfig.setDataResource(new DataResourceBase(new FileSystemResourceProvider()));
			// An instance that is already set is kept; the exception means none is set yet.
			try {
				TaxFileConfig.getInstance();
			} catch (IllegalStateException notYetSet) {
				TaxFileConfig.setInstance(new TaxFileConfig());
			}
			// Weld reads this property during initialization, so it must be set before
			// initialize().
			System.setProperty("org.jboss.weld.se.archive.isolation", "false");
			new Weld().initialize();
			TaxmeConfig.check();
		}
		ctrl = TaxmeController.getInstance();
		// The main window is built again only when there is none or the last one was disposed;
		// otherwise the running one is reused.
		if (ctrl.getShell() == null || ctrl.getShell().isDisposed()) {
			// A throwaway shell holds the progress bar that startup needs, and it is closed once
			// startup returns.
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
		// readAndDispatch returns false once the queue is empty and never sleeps, so this returns
		// as soon as the UI is idle.
		while (Display.getDefault().readAndDispatch()) {
			// run until idle
		}
	}

	/**
	 * Puts the focus into the text of the shown field whose id ends with {@code dmk} and types there, without leaving
	 * the field.
	 *
	 * @return whether the field was found and took the focus
	 */
	public static boolean typeWithoutLeaving(Composite parent, String dmk, String typed) throws ReflectiveOperationException {
		// Depth-first; the first field that matches and takes the focus wins.
		for (Control child : parent.getChildren()) {
			if (child instanceof TextPart) {
				Field item = TextPart.class.getDeclaredField("item");
				Field text = TextPart.class.getDeclaredField("text");
				item.setAccessible(true);
				text.setAccessible(true);
				// A matching field that refuses the focus is skipped and the search goes on. Only
				// setText runs, so the field is never left.
				if (((IValueItem) item.get(child)).getUID().toString().endsWith(dmk)
					&& ((Text) text.get(child)).setFocus()) {
					((Text) text.get(child)).setText(typed);
					return true;
				}
			} else if (child instanceof Composite && typeWithoutLeaving((Composite) child, dmk, typed)) {
				return true;
			}
		}
		return false;
	}
}
