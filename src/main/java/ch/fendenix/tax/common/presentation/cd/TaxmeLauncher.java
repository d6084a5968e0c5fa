/*
 * Starts the desktop tax-return client. main loads the properties file, sets the data resource and
 * the tax-file configuration, then hands over to launchTaxme. launchTaxme starts the Weld CDI
 * container, installs a shutdown hook and a default uncaught-exception handler, and sets the
 * locale, time zone and import support. It also registers button and browser commands, then runs
 * launchApplication in a loop. Each run shows a centered splash with a progress bar while the
 * controller starts up, then pumps SWT events until the main shell is disposed. The static restart
 * flag is cleared before each run and set through setRestart; it decides whether another run
 * follows before the JVM exits.
 */
package ch.fendenix.tax.common.presentation.cd;

import ch.fendenix.tax.common.engine.DataResourceBase;
import ch.fendenix.tax.common.integration.conf.ApplicationConfig;
import ch.fendenix.tax.common.presentation.cd.action.ButtonRecalculateAction;
import ch.fendenix.tax.common.presentation.cd.action.ButtonValorSearchAction;
import ch.fendenix.tax.common.presentation.cd.action.menu.FilePrintAction;
import ch.fendenix.tax.common.presentation.cd.action.menu.FileStartAction;
import ch.fendenix.tax.common.presentation.cd.action.menu.UtilUpdateAction;
import ch.fendenix.tax.common.presentation.cd.util.BrowserUtil;
import ch.fendenix.tax.common.presentation.cd.util.ButtonCommands;
import ch.fendenix.tax.common.presentation.cd.util.ConnectionUtil;
import ch.fendenix.tax.common.presentation.cd.util.DialogUtil;
import ch.fendenix.tax.common.presentation.cd.util.FileSystemResourceProvider;
import ch.fendenix.tax.common.presentation.cd.util.TaxFileConfig;
import ch.fendenix.tax.common.presentation.common.imports.ImportConfig;
import ch.fendenix.tax.common.presentation.common.imports.ImportUtil;
import ch.fendenix.tax.common.presentation.common.print.FormRendererUtil;

import java.io.File;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.PatternSyntaxException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.jboss.weld.environment.se.Weld;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Launcher fuer TaxMe Client-Desktop - Steuererklaerung.
 */
public final class TaxmeLauncher {
	/** Logging instance. */
	private static final Logger LOG = LoggerFactory.getLogger(TaxmeLauncher.class);

	/** Restart-Flag. */
	private static boolean restart;

	/** Open-Flag. */
	private static boolean open;

	/**
	 * Hidden constructor.
	 */
	private TaxmeLauncher() {
		// do nothing
	}

	/**
	 * Startet das Programm: liest die Konfiguration (Argument oder config/cd/taxme.properties),
	 * setzt die Datenressourcen und die Steuerdatei-Konfiguration und startet Taxme.
	 *
	 * @param args optional der Pfad der Konfigurationsdatei
	 */
	public static void main(String[] args) {
		// The first argument, if given, replaces the default relative path, which resolves against
		// the working directory. The configuration must be loaded before launchTaxme, because that
		// method reads it through TaxmeConfig.check, getImportConfig and getApplicationVersion.
		TaxmeConfig.load(new File(args.length > 0 ? args[0] : "config/cd/taxme.properties"));
		TaxmeConfig.setDataResource(new DataResourceBase(new FileSystemResourceProvider()));
		TaxFileConfig.setInstance(new TaxFileConfig());
		launchTaxme();
	}

	/**
	 * Main-Methode zum Starten von Taxme Client-Desktop - Steuererklaerung.
	 */
	public static void launchTaxme() {
		LOG.info("Application is starting.");
		if (LOG.isDebugEnabled()) {
			// The system report is built only when debug logging is on. It runs before the default
			// locale and time zone are changed further down, so it logs the values the JVM started
			// with.
			LOG.debug("System infos: \n" + getSysInfo());
		}

		// Setup the weld container
		System.setProperty("org.jboss.weld.se.archive.isolation", "false");
		// The hook below shuts Weld down; Weld's own hook would do it first and make that call fail.
		System.setProperty("org.jboss.weld.se.shutdownHook", "false");
		final Weld weld = new Weld();
		// Weld is initialized before the shutdown hook is added, so the hook always has a started
		// container to shut down.
		weld.initialize();

		// Shutdown weld on regular exit
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				// Runs when the JVM exits, including through the System.exit(0) at the end of
				// launchTaxme.
				LOG.debug("Shutting down weld");
				weld.shutdown();
			}
		});

		// Install default exception handler
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread t, Throwable e) {
				// An exception escaping any thread is only logged here; the thread whose run ended
				// is not restarted.
				LOG.error("Uncaught exception => " + t, e);
			}
		});

		TaxmeConfig.check();

		TaxmeController ctrl = TaxmeController.getInstance();
		// The controller singleton's locale becomes the JVM default, so later code using
		// Locale.getDefault() follows it. The time zone is fixed from ApplicationConfig regardless
		// of the host setting.
		Locale.setDefault(ctrl.getLocale());
		TimeZone.setDefault(ApplicationConfig.TIMEZONE);
		ImportConfig importConfig = TaxmeConfig.getImportConfig();
		// Without an import configuration, no ImportUtil is set on the controller.
		if (importConfig != null) {
			TaxmeController.getInstance().setImportUtil(new ImportUtil(importConfig));
		}

		// Add new registrations to commands, actions
		ButtonCommands.register("/print.cmd", new FilePrintAction(), false);
		ButtonCommands.register("/valor.search.cmd", new ButtonValorSearchAction(), false);
		ButtonCommands.register("/recalc.cmd", new ButtonRecalculateAction(), false);
		// The start action is keyed by a URL through BrowserUtil rather than by a command path
		// through ButtonCommands like the three above.
		BrowserUtil.registerBrowserAction("https://start.cmd/", new FileStartAction());

		// Initialize connection
		ConnectionUtil.configure();

		// Setup the FormRendererUtil
		FormRendererUtil.setApplicationVersion(TaxmeConfig.getApplicationVersion());
		// Each pass is one full application session. Because restart is cleared first, a further
		// pass happens only if setRestart(true) is called again during that session.
		do {
			restart = false;
			launchApplication();
		} while (restart);
		// Ends the JVM explicitly, which triggers the Weld shutdown hook registered above.
		System.exit(0);
	}

	/**
	 * Liest die wichtigsten Infos ueber das System und die JVM aus.
	 * @return <code>String</code>: alle infos ueber das System und die JVM.
	 */
	private static String getSysInfo() {
		StringBuilder sb = new StringBuilder();
		sb.append("Operating System: ").append(System.getProperty("os.name")).append(' ')
			.append(System.getProperty("os.version")).append('\n');
		sb.append("JVM Name: ").append(System.getProperty("java.vm.name")).append('\n');
		sb.append("JVM Vendor: ").append(System.getProperty("java.vm.vendor")).append('\n');
		sb.append("JVM Version: ").append(System.getProperty("java.vm.version")).append('\n');
		sb.append("SWT Version: ").append(SWT.getVersion()).append('-').append(SWT.getPlatform()).append('\n');
		sb.append("Java Home: ").append(System.getProperty("java.home")).append('\n');
		TimeZone tz = TimeZone.getDefault();
		sb.append("Default Timezone: ").append(tz.getID()).append('\n');
		sb.append("Default Locale: ").append(Locale.getDefault()).append('\n');
		String cp = System.getProperty("java.class.path");
		if (cp != null) {
			try {
				// path.separator is used as a regex; on common platforms it is ':' or ';', both of
				// which match literally. For example, "a.jar:b.jar" becomes two lines, "a.jar" and
				// "b.jar". On a pattern error the class path is logged unsplit, or an
				// AssertionError is thrown if assertions are enabled.
				cp = cp.replaceAll(System.getProperty("path.separator"), "\n");
			} catch (PatternSyntaxException e) {
				// do nothing
				assert false : "Cannot parse class path.";
			}
		}
		sb.append("Classpath: ").append(cp);
		return sb.toString();
	}

	/**
	 * Setzt den Restart-Wert
	 * @param newValue : Newer restart value.
	 */
	public static void setRestart(final boolean newValue) {
		// The value is read by the loop in launchTaxme after launchApplication returns. Setting it
		// during a session makes the application start again once the main shell is disposed.
		restart = newValue;
	}

	/**
	 * Ermittelt, ob der Restart-Wert gesetzt ist oder nicht.
	 * @return <code>boolean</code>:true, wenn restart gesetzt ist, false sonst
	 */
	public static boolean isRestart() {
		return restart;
	}

	/**
	 * Hauptmethode
	 */
	private static void launchApplication() {
		final Display display = Display.getDefault();
		// SWT.ON_TOP keeps the splash above other windows while startup runs.
		final Shell splash = new Shell(SWT.ON_TOP);
		splash.setText(Messages.configurableTranslate("taxme.cd.title", splash));
		final GridLayout layout = new GridLayout(1, false);
		splash.setLayout(layout);
		final Image image = new Image(display, TaxmeConfig.getIconFilePath(TaxmeConfig.getString("splash.icon")));
		final Label label = new Label(splash, SWT.NONE);
		label.setImage(image);
		final ProgressBar bar = new ProgressBar(splash, SWT.NONE);
		bar.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		splash.pack();
		final Rectangle rect = splash.getBounds();
		final Rectangle dispRect = display.getBounds();
		// Centers the splash on the display bounds. For example, a 1920x1080 display and a 400x300
		// splash give x = 760 and y = 390.
		final int x = (dispRect.width - rect.width) / 2;
		final int y = (dispRect.height - rect.height) / 2;
		splash.setLocation(x, y);
		splash.open();
		// asyncExec queues startup to run on this UI thread once events are dispatched, so the
		// splash can paint first. The splash is closed and its image disposed only after startup
		// returns.
		display.asyncExec(new Runnable() {
			@Override
			public void run() {
				TaxmeController.getInstance().startup(bar);
				splash.close();
				image.dispose();
			}
		});

		final TaxmeController controller = TaxmeController.getInstance();

		// Wait until shell is ready for update, autosave etc.
		while (controller.getShell() == null) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}

		// check for updates
		final String updateAtStartupEnabled = TaxmeConfig.getString("update.atStartup.enabled");
		// Only the exact string "true" enables this option; a missing key or "TRUE" leaves it off.
		// The same rule holds for autosave and password below.
		if (updateAtStartupEnabled != null && updateAtStartupEnabled.equals("true")) {
			new UtilUpdateAction("startup.update", UtilUpdateAction.STARTUP_REQUEST).run();
		}

		// enable autosave
		final String autosaveEnabled = TaxmeConfig.getString("autosave.enabled");
		final String passwordEnabled = TaxmeConfig.getString("password.enabled");
		if (autosaveEnabled != null && autosaveEnabled.equals("true")) {
			// When password protection is on, autosave is not started and an error dialog is shown
			// instead.
			if (passwordEnabled != null && passwordEnabled.equals("true")) {
				DialogUtil.showErrorDialog("error.autosave.passwordActivated");
			} else {
				Autosave.startAutosave();
			}
		}
		// If the shell was already disposed during startup or the update step, the event loop is
		// skipped and this run ends at once.
		open = !controller.getShell().isDisposed();
		if (open) {
			// The dispose listener is the only place that clears open, which ends the loop below
			// when the main window is disposed.
			controller.getShell().addDisposeListener(new DisposeListener() {
				@Override
				public void widgetDisposed(final DisposeEvent ev) {
					open = false;
				}
			});
			while (open) {
				if (!display.readAndDispatch()) {
					display.sleep();
				}
			}
		}
		// Runs at the end of every session, before a possible restart begins a new one.
		Autosave.stopAutosave();
	}
}
