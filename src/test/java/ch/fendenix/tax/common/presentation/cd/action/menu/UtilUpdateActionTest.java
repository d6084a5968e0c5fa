/*
 * Runs the startup update check against a local HTTP server that counts requests and answers each
 * one with 404. A timer on the UI thread acts as the user: it presses Retry on the first error
 * dialog and Cancel on the second. The update configuration's port is redirected by reflection and
 * two configuration keys are changed before the run; all of these are put back in finally.
 * Afterwards the test expects two dialogs, two requests, and the count of default-named pool
 * threads back at its starting value within five seconds.
 */
package ch.fendenix.tax.common.presentation.cd.action.menu;

import static org.junit.jupiter.api.Assertions.assertEquals;

import ch.fendenix.lib.update.type.UpdateConfig;
import ch.fendenix.tax.common.presentation.cd.TaxmeConfig;
import ch.fendenix.tax.common.presentation.cd.TaxmeTestSupport;
import ch.fendenix.tax.common.presentation.cd.dialog.UpdateCommunicationErrorDialog;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

/**
 * The update check at start against an update site on the loopback interface that cannot answer: the retry
 * offered after the failure searches again, and no search leaves a thread behind.
 */
class UtilUpdateActionTest {

	private static final String LAST_UPDATE = "update.atStartup.lastUpdate";

	private static final String SHOW_ERROR = "update.atStartup.showStartupUpdateErrorView";

	@Test
	void aFailedStartupCheckIsRetriedOnRequest() throws Exception {
		TaxmeTestSupport.start();
		AtomicInteger searches = new AtomicInteger();
		// Port 0 lets the system pick a free port, and a backlog of 0 takes the system default.
		HttpServer site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		site.createContext("/", exchange -> {
			searches.incrementAndGet();
			// A length of -1 sends no body, so every request gets an empty 404.
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		site.start();
		// the update site of the configuration, pointed at this server
		Field configField = UtilUpdateAction.class.getDeclaredField("UPDATE_CONFIG");
		configField.setAccessible(true);
		UpdateConfig config = (UpdateConfig) configField.get(null);
		Field portField = UpdateConfig.class.getDeclaredField("port");
		portField.setAccessible(true);
		// UPDATE_CONFIG is a static field read with a null target, so its old port is kept and
		// restored for later tests.
		int savedPort = portField.getInt(config);
		portField.setInt(config, site.getAddress().getPort());
		String savedLastUpdate = TaxmeConfig.getString(LAST_UPDATE);
		String savedShowError = TaxmeConfig.getString(SHOW_ERROR);
		TaxmeConfig.remove(LAST_UPDATE);
		TaxmeConfig.setValue(SHOW_ERROR, "true");

		Display display = Display.getDefault();
		AtomicInteger errorDialogs = new AtomicInteger();
		// answers the error dialog as the user does: retry the first time, cancel the second
		Runnable user = new Runnable() {
			@Override
			public void run() {
				for (Shell shell : display.getShells()) {
					if (!shell.isDisposed() && shell.getData() instanceof UpdateCommunicationErrorDialog && shell.isVisible()) {
						// The counter is incremented before the choice, so count 1 presses OK to
						// retry and count 2 or more presses Cancel.
						press(shell, errorDialogs.incrementAndGet() == 1 ? IDialogConstants.OK_ID : IDialogConstants.CANCEL_ID);
						break;
					}
				}
				// Reschedules itself every 100 ms, so it keeps polling for dialogs while the
				// action runs.
				display.timerExec(100, this);
			}
		};
		display.timerExec(100, user);
		long workersBefore = workerThreads();
		try {
			new UtilUpdateAction("startup.update", UtilUpdateAction.STARTUP_REQUEST).run();
		} finally {
			// A delay of -1 cancels the pending runnable and stops the polling.
			display.timerExec(-1, user);
			site.stop(0);
			portField.setInt(config, savedPort);
			if (savedLastUpdate == null) {
				TaxmeConfig.remove(LAST_UPDATE);
			} else {
				TaxmeConfig.setValue(LAST_UPDATE, savedLastUpdate);
			}
			TaxmeConfig.setValue(SHOW_ERROR, String.valueOf(savedShowError));
			TaxmeTestSupport.flush();
		}
		assertEquals(2, errorDialogs.get(), "the retry failed again and asked again");
		assertEquals(2, searches.get(), "the retry searched the site again");
		// Waits in 50 ms steps for up to 5000 ms, because a pool thread can still be ending after
		// its task has finished.
		long end = System.currentTimeMillis() + 5000;
		while (workerThreads() > workersBefore && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		assertEquals(workersBefore, workerThreads(), "the searches leave no worker thread behind");
	}

	/** Counts the live threads of executors with default names. */
	private static long workerThreads() {
		// The pattern matches the names given by the default thread factory of Executors, such as
		// pool-1-thread-2; other threads are not counted.
		return Thread.getAllStackTraces().keySet().stream()
			.filter(t -> t.isAlive() && t.getName().matches("pool-\\d+-thread-\\d+")).count();
	}

	/** Presses the dialog button with the id, as a click does. */
	private static boolean press(Composite parent, int id) {
		// Depth-first search in which a button matches when its data equals the boxed id, as JFace
		// dialogs store each button's id there; it stops at the first match.
		for (Control child : parent.getChildren()) {
			if (child instanceof Button && Integer.valueOf(id).equals(child.getData())) {
				child.notifyListeners(SWT.Selection, new Event());
				return true;
			}
			if (child instanceof Composite && press((Composite) child, id)) {
				return true;
			}
		}
		return false;
	}
}
