package ch.fendenix.tax.common.presentation.cd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.fendenix.tax.common.presentation.bd.cd.DvbTaxCdSession;
import ch.fendenix.tax.common.presentation.cd.action.ActionRegistry;
import ch.fendenix.tax.common.presentation.cd.util.GuiUtil;
import ch.fendenix.tax.common.transfer.dto.ModelItemDTO;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Extras &gt; Language and Font size (confirmed: the program restarts) and the model reload, through
 * the controller below the confirmation dialogs.
 */
class TaxmeRestartReloadTest {

	@TempDir
	Path tmp;

	@Test
	void restartShowsTheDeclarationAgainInTheNewLanguageAndFontSize() throws Exception {
		TaxmeController ctrl = TaxmeTestSupport.start();
		openSaved(ctrl, "restart.tax");
		try {
			// what setLocale and setUseLargeFonts store before they restart (the texts follow the
			// controller's locale, which only setLocale sets)
			TaxmeConfig.setValue("language", "fr");
			TaxmeConfig.setValue("fonts.large", true);
			restart(ctrl);
			assertTrue(ctrl.isDeclarationOpen());
			assertEquals("fr", ctrl.getTmoCdSession().getDataModel().get("Stammdaten.Sprache").getValue());
			assertTrue(GuiUtil.isUseLargeFonts());

			// the toolbar font size item: the new base size once the window is gone
			TaxmeConfig.setValue("language", "de");
			TaxmeConfig.setValue("fonts.large", false);
			// The window is closed first so the new base size applies to the next start.
			ctrl.restart();
			GuiUtil.setFontSize(12);
			restart(ctrl);
			assertEquals("de", ctrl.getTmoCdSession().getDataModel().get("Stammdaten.Sprache").getValue());
			assertEquals(12, GuiUtil.getFontRegistry().getFontData(GuiUtil.FONT_NORMAL)[0].getHeight());
		} finally {
			// Back to German, normal fonts and the default size, stored, so later tests and runs
			// start from these.
			close(ctrl);
			TaxmeConfig.setValue("language", "de");
			TaxmeConfig.setValue("fonts.large", false);
			ctrl.restart();
			GuiUtil.setFontSize(GuiUtil.FONT_SIZE_DEFAULT);
			restart(ctrl);
			TaxmeConfig.store();
		}
	}

	@Test
	void reloadModelReopensTheFileAtTheSamePlaceOnANewSession() throws Exception {
		// Set before start; they tell the reload where the model sources lie.
		System.setProperty("model.reload.basedir", new File("").getAbsolutePath());
		System.setProperty("model.reload.xmlconf.pathrelative", "config/cd/model/xml.conf");
		TaxmeController ctrl = TaxmeTestSupport.start();
		File file = openSaved(ctrl, "reload.tax");
		try {
			ctrl.setDataModelKey("Einkommen");
			TaxmeTestSupport.flush();
			DvbTaxCdSession old = ctrl.getTmoCdSession();

			ctrl.reloadModel();
			TaxmeTestSupport.flush();
			DvbTaxCdSession session = ctrl.getTmoCdSession();
			// The reload replaces the session object rather than reloading into the old one.
			assertNotSame(old, session);
			assertEquals(file, session.getFile());
			assertEquals("Einkommen", ctrl.getDataModelKey());

			// the window follows the undo state of the new session
			session.update(Collections.singletonMap("Einkommen.Lohn", new ModelItemDTO(new BigDecimal("1000"))),
				true, false, "Einkommen");
			// Saving keeps the undo step, so the enabled undo action shows that the window follows
			// the new session.
			session.save();
			assertTrue(ActionRegistry.getInstance().getAction("edit.undo").isEnabled());

			// closing stores the file of the new session as the last file
			restart(ctrl);
			assertEquals(file.getAbsolutePath(), TaxmeConfig.getString("lastfile.path"));
		} finally {
			// The reload mode is switched off again for later tests.
			ctrl.setModelReload(false);
			close(ctrl);
		}
	}

	@Test
	void reloadFromAMalformedModelSourceShowsTheReloadError() throws Exception {
		Path sources = Files.createDirectories(tmp.resolve("config/cd/model"));
		for (String name : new String[] {"xml.conf", "logic.xml", "expert.xml"}) {
			Files.copy(Path.of("config/cd/model", name), sources.resolve(name));
		}
		// Dropping the "/>" leaves that element unclosed, so the wizard source is malformed.
		Files.writeString(sources.resolve("wizard.xml"), Files.readString(Path.of("config/cd/model/wizard.xml"))
			.replace("\"label.person.name\"/>", "\"label.person.name\""));
		System.setProperty("model.reload.basedir", tmp.toString());
		System.setProperty("model.reload.xmlconf.pathrelative", "config/cd/model/xml.conf");
		String modelPath = TaxmeConfig.getString("path.model.xml");
		// The built model goes to the temporary folder so the configured model file is not
		// overwritten; the path is restored below.
		TaxmeConfig.setValue("path.model.xml", tmp.resolve("model.xml.gz").toString());
		TaxmeController ctrl = TaxmeTestSupport.start();
		Display display = Display.getDefault();
		List<String> messages = new ArrayList<>();
		// the user reads the message and closes it
		Runnable user = new Runnable() {
			@Override
			public void run() {
				for (Shell shell : display.getShells()) {
					if (shell.getData() instanceof MessageDialog && shell.isVisible()) {
						links(shell, messages);
						shell.close();
					}
				}
				display.timerExec(100, this);
			}
		};
		display.timerExec(100, user);
		try {
			ctrl.reloadModel();
			// The dialog shows its text as links, which links() collects.
			assertTrue(messages.contains(Messages.translate("error.model.reload")), messages.toString());
		} finally {
			display.timerExec(-1, user);
			ctrl.setModelReload(false);
			TaxmeConfig.setValue("path.model.xml", modelPath);
		}
	}

	/** The texts of the message links ({@code CustomMessageDialog}). */
	private static void links(Composite parent, List<String> texts) {
		for (Control child : parent.getChildren()) {
			if (child instanceof Link) {
				texts.add(((Link) child).getText());
			} else if (child instanceof Composite) {
				links((Composite) child, texts);
			}
		}
	}

	/**
	 * Closes the declaration; the stored last file (a temporary one) is dropped.
	 */
	private static void close(TaxmeController ctrl) {
		// With the window already gone, it is started again so closeFile has one to act on.
		if (ctrl.getShell() == null) {
			restart(ctrl);
		}
		ctrl.closeFile();
		// The temporary file would be gone on the next start.
		TaxmeConfig.remove("lastfile.path");
		TaxmeConfig.store();
	}

	/**
	 * A new declaration saved to a file, so closing the window asks nothing.
	 */
	private File openSaved(TaxmeController ctrl, String name) throws Exception {
		ctrl.openFile(null, false);
		TaxmeTestSupport.flush();
		File file = tmp.resolve(name).toFile();
		ctrl.getTmoCdSession().setFile(file);
		ctrl.getTmoCdSession().save();
		return file;
	}

	/**
	 * Closes the window if still open and starts again as the launcher does after a restart.
	 */
	private static void restart(TaxmeController ctrl) {
		if (ctrl.getShell() != null) {
			ctrl.restart();
		}
		// The controller must have requested the restart; the flag is cleared as the launcher does
		// before starting again.
		assertTrue(TaxmeLauncher.isRestart());
		TaxmeLauncher.setRestart(false);
		TaxmeTestSupport.start();
		TaxmeTestSupport.flush();
	}
}
