package ch.fendenix.tax.common.presentation.cd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.fendenix.tax.common.engine.DataResourceBase;
import ch.fendenix.tax.common.presentation.cd.util.FileSystemResourceProvider;
import ch.fendenix.tax.common.presentation.cd.util.TaxFileConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.jboss.weld.environment.se.Weld;
import org.jboss.weld.environment.se.WeldContainer;
import org.junit.jupiter.api.Test;

/**
 * The start sequence as {@link TaxmeLauncher} runs it, without the blocking event loop.
 */
class TaxmeStartTest {

	@Test
	void startupShowsMainWindowWithMenusAndWelcomePage() {
		TaxmeConfig.load(new File("config/cd/taxme.properties"));
		TaxmeConfig.setDataResource(new DataResourceBase(new FileSystemResourceProvider()));
		try {
			TaxFileConfig.getInstance();
		} catch (IllegalStateException notYetSet) {
			TaxFileConfig.setInstance(new TaxFileConfig());
		}
		System.setProperty("org.jboss.weld.se.archive.isolation", "false");
		WeldContainer weld = new Weld().initialize();
		try {
			TaxmeConfig.check();
			Shell splash = new Shell(Display.getDefault());
			TaxmeController ctrl = TaxmeController.getInstance();
			ctrl.startup(new ProgressBar(splash, SWT.NONE));
			splash.close();

			Shell shell = ctrl.getShell();
			assertNotNull(shell);
			assertEquals(Messages.translate("taxme.cd.title"), shell.getText());
			List<String> menus = new ArrayList<>();
			for (MenuItem item : shell.getMenuBar().getItems()) {
				menus.add(item.getText().replace("&", ""));
			}
			assertEquals(List.of("Datei", "Bearbeiten", "Ansicht", "Extras", "Hilfe"), menus);
			assertNotNull(ctrl.getApp().getWelcome());
			assertTrue(ctrl.getApp().getWelcome().getUrl().endsWith("welcome.html"));
			shell.dispose();
		} finally {
			weld.shutdown();
		}
	}
}
