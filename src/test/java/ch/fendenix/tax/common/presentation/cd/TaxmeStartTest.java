/*
 * Checks the state right after start: the main window's title comes from the translated key, the
 * menu bar holds five menus in a fixed order, and the welcome page is loaded.
 */
package ch.fendenix.tax.common.presentation.cd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

/**
 * The start sequence as {@link TaxmeLauncher} runs it, without the blocking event loop.
 */
class TaxmeStartTest {

	@Test
	void startupShowsMainWindowWithMenusAndWelcomePage() {
		// Builds a window only when no live shell exists, so this test may run after others in the
		// same JVM.
		TaxmeController ctrl = TaxmeTestSupport.start();

		Shell shell = ctrl.getShell();
		assertEquals(Messages.translate("taxme.cd.title"), shell.getText());
		List<String> menus = new ArrayList<>();
		for (MenuItem item : shell.getMenuBar().getItems()) {
			// The ampersand that marks a mnemonic is removed before comparing, so "&Datei" becomes
			// "Datei".
			menus.add(item.getText().replace("&", ""));
		}
		assertEquals(List.of("Datei", "Bearbeiten", "Ansicht", "Extras", "Hilfe"), menus);
		assertNotNull(ctrl.getApp().getWelcome());
		assertTrue(ctrl.getApp().getWelcome().getUrl().endsWith("welcome.html"));
	}
}
