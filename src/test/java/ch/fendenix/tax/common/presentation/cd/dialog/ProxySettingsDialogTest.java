/*
 * Builds the proxy dialog with the proxy off and no host or port, then presses OK directly. It
 * next sets a custom HTTP proxy through ConnectionUtil and checks both the stored port key and the
 * answer of the default ProxySelector for a loopback URI. A timer closes any extra shell after two
 * seconds, so a refused OK fails the assertions instead of blocking. The finally block cancels the
 * timer, closes the dialog and restores the earlier proxy settings and selector.
 */
package ch.fendenix.tax.common.presentation.cd.dialog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import ch.fendenix.tax.common.presentation.cd.TaxmeConfig;
import ch.fendenix.tax.common.presentation.cd.TaxmeController;
import ch.fendenix.tax.common.presentation.cd.TaxmeTestSupport;
import ch.fendenix.tax.common.presentation.cd.util.ConnectionUtil;
import ch.fendenix.tax.common.presentation.cd.util.ProxyConfig;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.util.List;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

/**
 * The proxy settings: the dialog accepts "no proxy" without a port, and the settings are kept in the
 * configuration and applied to the connections.
 */
class ProxySettingsDialogTest {

	@Test
	void proxyOffNeedsNoPortAndCustomSettingsAreStoredAndApplied() {
		TaxmeController ctrl = TaxmeTestSupport.start();
		ProxySelector savedSelector = ProxySelector.getDefault();
		ProxyConfig saved = ConnectionUtil.getProxyConfig();
		ProxySettingsDialog dialog = new ProxySettingsDialog(ctrl.getShell(), new ProxyConfig(false, false, null, 0));
		dialog.create();
		Display display = Display.getDefault();
		// a refused OK opens an error message: close it, so the test fails instead of waiting
		Runnable closeMessages = () -> {
			for (Shell shell : display.getShells()) {
				// The main window and the dialog are kept; every other open shell counts as a
				// message to close.
				if (shell != ctrl.getShell() && shell != dialog.getShell() && !shell.isDisposed()) {
					shell.close();
				}
			}
		};
		display.timerExec(2000, closeMessages);
		try {
			// Called on the created but unopened dialog, so no event loop waits for the user.
			dialog.okPressed();
			assertNotNull(dialog.getNewProxyConfig(), "OK with the proxy off needs no port");
			assertFalse(dialog.getNewProxyConfig().isProxyEnabled());

			ConnectionUtil.setProxyConfig(new ProxyConfig(true, false, "127.0.0.1", 8090));
			assertEquals("8090", TaxmeConfig.getString("update.proxy.port"));
			// Reads back the selector the new settings install; entry 0 must carry the configured
			// type, host and port.
			List<Proxy> proxies = ProxySelector.getDefault().select(URI.create("http://127.0.0.1:8089/versions.xml"));
			InetSocketAddress address = (InetSocketAddress) proxies.get(0).address();
			assertEquals(Proxy.Type.HTTP, proxies.get(0).type());
			assertEquals("127.0.0.1", address.getHostString());
			assertEquals(8090, address.getPort());
		} finally {
			display.timerExec(-1, closeMessages);
			if (dialog.getShell() != null) {
				dialog.close();
			}
			ConnectionUtil.setProxyConfig(new ProxyConfig(saved.isProxyEnabled(), saved.isSystemSettingsEnabled(),
				saved.getHost() == null ? "" : saved.getHost(), saved.getPort()));
			ProxySelector.setDefault(savedSelector);
			TaxmeTestSupport.flush();
		}
	}
}
