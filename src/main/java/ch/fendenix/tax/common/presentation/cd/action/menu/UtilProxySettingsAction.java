/*
 * Opens the proxy dialog on the main shell, prefilled with the connection's current proxy
 * configuration. When the user confirms with OK, the dialog's new configuration is applied to the
 * connection and the whole program configuration is stored.
 */
package ch.fendenix.tax.common.presentation.cd.action.menu;

import ch.fendenix.tax.common.presentation.cd.TaxmeConfig;
import ch.fendenix.tax.common.presentation.cd.TaxmeController;
import ch.fendenix.tax.common.presentation.cd.action.ActionBase;
import ch.fendenix.tax.common.presentation.cd.dialog.ProxySettingsDialog;
import ch.fendenix.tax.common.presentation.cd.util.ConnectionUtil;
import ch.fendenix.tax.common.presentation.cd.util.ProxyConfig;

import org.eclipse.jface.window.Window;

/**
 * Extras &gt; Proxy settings: edits the proxy configuration, then stores and applies it.
 */
public class UtilProxySettingsAction extends ActionBase {

	/**
	 * Creates the action.
	 */
	public UtilProxySettingsAction() {
		super("menu.util.proxy");
	}

	@Override
	public void run() {
		ProxySettingsDialog dialog =
			new ProxySettingsDialog(TaxmeController.getInstance().getShell(), ConnectionUtil.getProxyConfig());
		if (dialog.open() == Window.OK) {
			ProxyConfig config = dialog.getNewProxyConfig();
			// A null configuration from the dialog, even after OK, leaves both the connection and
			// the stored configuration unchanged.
			if (config != null) {
				ConnectionUtil.setProxyConfig(config);
				TaxmeConfig.store();
			}
		}
	}
}
