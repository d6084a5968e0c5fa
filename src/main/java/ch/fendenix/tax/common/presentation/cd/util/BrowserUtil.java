package ch.fendenix.tax.common.presentation.cd.util;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.LocationListener;
import org.eclipse.swt.browser.OpenWindowListener;
import org.eclipse.swt.browser.WindowEvent;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This utility class provides helper functions around the {@link Browser} SWT component.
 */
public final class BrowserUtil {

	/**
	 * Shared by every browser this class creates. Keys are compared exactly against the full
	 * location, the part after the scheme of an opaque URI, the location without trailing '?', or
	 * the URI path.
	 */
	private static final Map<String, Action> ACTIONS = new HashMap<>();

	private static final Logger LOG = LoggerFactory.getLogger(BrowserUtil.class);

	private BrowserUtil() {
		// utility class
	}

	/**
	 * Registers a new action that will be performed when a link is clicked within the browser.
	 *
	 * @param path
	 *            the link should match the url in the browser prefixed with <tt>about:&#42;</tt>
	 * @param action
	 *            to perform on click
	 */
	public static void registerBrowserAction(String path, Action action) {
		// A second registration for the same path replaces the first. A null action is stored but
		// never runs, because lookups treat null as "no action".
		ACTIONS.put(path, action);
	}

	/**
	 * Creates a new instance of a browser and registers a <tt>LocationListener</tt> to process
	 * <tt>about:*</tt> links registered via {@link #registerBrowserAction(String, Action)}.
	 * <p>
	 * When clicking any outgoing <tt>http</tt> link, an external application instance will be opened using the default
	 * operating system mechanism (see {@link #openInWebbrowser(String)}.
	 *
	 * @param parent
	 *            of the browser element that will be created
	 * @return the freshly created browser instance
	 * @see #createBrowser(Composite, int, boolean)
	 */
	public static Browser createBrowser(Composite parent) {
		return createBrowser(parent, SWT.NONE, true);
	}

	/**
	 * Creates a new instance of a browser and registers a <tt>LocationListener</tt> to process
	 * <tt>about:*</tt> links registered via {@link #registerBrowserAction(String, Action)}.
	 * <p>
	 * When clicking any outgoing <tt>http</tt> link, an external application instance will be opened using the default
	 * operating system mechanism (see {@link #openInWebbrowser(String)}.
	 *
	 * @param parent
	 *            of the browser element that will be created
	 * @param style
	 *            to use for creating the browser
	 * @return the freshly created browser instance
	 * @see #createBrowser(Composite, int, boolean)
	 */
	public static Browser createBrowser(Composite parent, int style) {
		return createBrowser(parent, style, true);
	}

	/**
	 * Creates a new instance of a browser and registers a <tt>LocationListener</tt> to process
	 * <tt>about:*</tt> links registered via {@link #registerBrowserAction(String, Action)}.
	 * <p>
	 * When clicking any outgoing <tt>http</tt> link and the <tt>allHttpAsExternal</tt> flag is set to <tt>true</tt>,
	 * an external application instance will be opened using the default operating system mechanism (see
	 * {@link #openInWebbrowser(String)}. Otherwise, the link can be opened using the browser.
	 *
	 * @param parent
	 *            of the browser element that will be created
	 * @param allHttpAsExternal
	 *            flag whether all <tt>http</tt> links should be opened externally
	 * @return the freshly created browser instance
	 * @see LocationListener#changing(LocationEvent)
	 */
	public static Browser createBrowser(Composite parent, boolean allHttpAsExternal) {
		return createBrowser(parent, SWT.NONE, allHttpAsExternal);
	}

	/**
	 * Creates a new instance of a browser and registers a <tt>LocationListener</tt> to process
	 * <tt>about:*</tt> links registered via {@link #registerBrowserAction(String, Action)}.
	 * <p>
	 * When clicking any outgoing <tt>http</tt> link and the <tt>allHttpAsExternal</tt> flag is set to <tt>true</tt>,
	 * an external application instance will be opened using the default operating system mechanism (see
	 * {@link #openInWebbrowser(String)}. Otherwise, the link can be opened using the browser.
	 *
	 * @param parent
	 *            of the browser element that will be created
	 * @param style
	 *            to use for creating the browser
	 * @param allHttpAsExternal
	 *            flag whether all <tt>http</tt> links should be opened externally
	 * @return the freshly created browser instance
	 * @see LocationChangeListener#changing(LocationEvent)
	 */
	public static Browser createBrowser(Composite parent, int style, boolean allHttpAsExternal) {
		// The whole setup is wrapped so that an SWTError from the Browser constructor, such as
		// when no native browser is available, surfaces as BrowserNotSupportedException.
		try {
			final Browser browser = new Browser(parent, style);
			browser.addLocationListener(new LocationChangeListener(allHttpAsExternal));
			if (!OsSupport.isWindowsOs()) {
				// links requested in new windows are handed to the OS (not on Windows)
				browser.addOpenWindowListener(new ExternalAppOnOpenWindow());
			}
			// on macOS, hide the browser when it is disposed
			browser.addDisposeListener(new DisposeListener() {
				@Override
				public void widgetDisposed(DisposeEvent ev) {
					if (OsSupport.isMacOs()) {
						// Failures while hiding are only logged, so the rest of the disposal still
						// runs.
						try {
							browser.setSize(0, 0);
							browser.setVisible(false);
						} catch (Exception e) {
							LOG.warn("Error while trying to hide the welcome page.", e);
						}
					}
				}
			});
			return browser;
		} catch (SWTError e) {
			throw new BrowserNotSupportedException("browser initialization failed", e);
		}
	}

	/**
	 * @deprecated use {@link #launchURI(String)}
	 */
	@Deprecated
	public static boolean openInWebbrowser(final String url) {
		return LaunchUtil.launchBrowser(url);
	}

	/**
	 * Tries to launch the given URI.
	 * <p>
	 * This implementation will first try to run a given action bound to this URI, then open it using the default
	 * launcher provided by the operating system.
	 *
	 * @param uri
	 *            that should be opened
	 * @return <tt>true</tt> if launching was successful
	 */
	public static boolean launchURI(final String uri) {
		// Registered actions take precedence over the OS launcher. A matched action counts as
		// launched even if it throws, because runRegisteredAction still returns true.
		if (runRegisteredAction(uri)) {
			return true;
		}
		return LaunchUtil.launchBrowser(uri);
	}

	/**
	 * Triggers the action registered at a URL starting with <tt>about:*</tt> within a browser location. That is, if the
	 * browser location is &#42;:&#42;, the action registered for the part after the scheme will be executed.
	 *
	 * @param location
	 *            the location on the current browser page
	 * @return <tt>true</tt> if an action is <i>about</i> to be run.
	 */
	private static boolean runRegisteredAction(final String location) {
		Action action = null;
		// to be able to determine whether or not the
		// link has been handled, we have to do a little trick
		// with the actions hashmap. If we get a null back
		// from the hashmap, we can assume that there is no
		// registered action.
		action = ACTIONS.get(location);
		if (action == null) {
			try {
				URI uri = new URI(location);
				if (uri.isOpaque()) {
					// look up the part after the scheme
					String path = uri.getSchemeSpecificPart();
					action = ACTIONS.get(path);
				} else {
					// strip trailing question marks, then fall back to the path
					int len;
					String locationCleanup = location;
					while (locationCleanup.endsWith("?")) {
						len = locationCleanup.length();
						locationCleanup = locationCleanup.substring(0, len - 1);
					}
					action = ACTIONS.get(locationCleanup);
					if (action == null) {
						action = ACTIONS.get(uri.getPath());
					}
				}
			} catch (URISyntaxException e) {
				// A location that is not a valid URI can only match through the exact lookup
				// above. Otherwise it is treated as unhandled.
				LOG.error("Invalid action URI: " + location);
			}
		}
		if (action != null) {
			// found a registered action to run
			try {
				// Exceptions from the action are logged, not rethrown, so the browser's location
				// callback completes normally.
				action.run();
			} catch (RuntimeException e) {
				LOG.error("Exception encoutered while running the action bound to: " + location, e);
			}
			return true;
		}
		return false;
	}

	/**
	 * Location listener for browsers built by createBrowser. It cancels navigation that was
	 * handled by a registered action or handed to the OS.
	 */
	private static class LocationChangeListener implements LocationListener {

		private final boolean allHttpAsExternal;

		public LocationChangeListener(boolean allHttpAsExternal) {
			this.allHttpAsExternal = allHttpAsExternal;
		}

		@Override
		public void changing(LocationEvent ev) {
			String loc = ev.location;
			if (runRegisteredAction(loc)) {
				// found an internal action. Set doit to false, so that there will
				// be no external opening of the link
				ev.doit = false;
			} else if (allHttpAsExternal &&
					(loc.startsWith("https://")
							|| loc.startsWith("http://"))) {
				// open external browser when all links should be opened externally
				LaunchUtil.launchBrowser(loc);
				// Cancelling keeps the embedded browser from loading the page as well. Non-http
				// locations, and http links when the flag is false, load normally.
				ev.doit = false;
			}
		}

		@Override
		public void changed(LocationEvent ev) {
			// Do nothing.
		}
	}

	/**
	 * Answers new-window requests with an unshown browser. Its first navigation is launched
	 * through the OS, and then its shell is disposed.
	 */
	private static class ExternalAppOnOpenWindow implements OpenWindowListener {

		public ExternalAppOnOpenWindow() {
		}

		@Override
		public void open(WindowEvent event) {
			// provide a hidden browser whose navigation is handed to the OS instead
			final Shell shell = new Shell(event.widget.getDisplay());
			// The shell is never opened, so this browser is never visible.
			final Browser browser = new Browser(shell, SWT.NONE);
			browser.addLocationListener(new LocationListener() {
				@Override
				public void changing(LocationEvent event) {
					// Disposal is queued with asyncExec, so it runs after this location callback
					// has returned.
					LaunchUtil.launch(event.location);
					// abort the open - in this case, we rather want to launch
					// by the OS default mechanism
					event.doit = false;
					// the hidden shell and browser are no longer needed
					shell.getDisplay().asyncExec(shell::dispose);
				}

				@Override
				public void changed(LocationEvent event) {
					// nothing to do
				}
			});
			// The requested new window opens in this hidden browser.
			event.browser = browser;
		}
	}

}
