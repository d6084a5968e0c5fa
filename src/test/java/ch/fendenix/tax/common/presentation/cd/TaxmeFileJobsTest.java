/*
 * Runs the file and edit jobs of the window through TaxmeController and the registered menu
 * actions: undo and redo, save, close, open, import and saving a value still in the focused field.
 * Each test starts a controller with TaxmeTestSupport.start, changes the model through the
 * session, lets the window catch up with TaxmeTestSupport.flush and checks the session, the action
 * states and the shell. The change helper stands for leaving a field: a session update followed by
 * a controller refresh. Each test ends in a finally block that opens a new declaration and closes
 * it, whether or not the assertions passed.
 */
package ch.fendenix.tax.common.presentation.cd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.fendenix.tax.common.presentation.bd.cd.DvbTaxCdSession;
import ch.fendenix.tax.common.presentation.cd.action.ActionRegistry;
import ch.fendenix.tax.common.presentation.common.imports.ImportUtil;
import ch.fendenix.tax.common.transfer.dto.ModelItemDTO;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.Collections;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The file and edit jobs as the menus run them through the controller: undo/redo, save, close,
 * open and import.
 */
class TaxmeFileJobsTest {

	/**
	 * A new empty directory for each test method holds the saved declarations.
	 */
	@TempDir
	Path tmp;

	@Test
	void undoGoesBackToThePageOfTheChangeAndRedoRestoresIt() {
		TaxmeController ctrl = TaxmeTestSupport.start();
		Action undo = ActionRegistry.getInstance().getAction("edit.undo");
		Action redo = ActionRegistry.getInstance().getAction("edit.redo");
		try {
			// A new declaration with nothing to undo, so the undo action starts disabled.
			ctrl.openFile(null, true);
			TaxmeTestSupport.flush();
			assertFalse(undo.isEnabled());
			ctrl.setDataModelKey("Einkommen");
			change(ctrl, "Einkommen.Lohn", "Einkommen");
			// The change is made on Einkommen, and the window then moves to Personalien before
			// undo.
			ctrl.setDataModelKey("Personalien");
			assertTrue(undo.isEnabled());
			assertFalse(redo.isEnabled());

			// Undo removes the value and also brings the window back to Einkommen, the page where
			// the change was made.
			undo.run();
			TaxmeTestSupport.flush();
			assertNull(value(ctrl, "Einkommen.Lohn"));
			assertEquals("Einkommen", ctrl.getDataModelKey());
			assertFalse(undo.isEnabled());
			assertTrue(redo.isEnabled());

			redo.run();
			TaxmeTestSupport.flush();
			assertEquals("50000", String.valueOf(value(ctrl, "Einkommen.Lohn")));
			assertTrue(undo.isEnabled());
			assertFalse(redo.isEnabled());
		} finally {
			// Opening a new declaration first drops the changed one before closeFile.
			ctrl.openFile(null, true);
			ctrl.closeFile();
		}
	}

	@Test
	void savedDeclarationClosesToTheWelcomePageAndOpensAndImportsAgain() {
		TaxmeController ctrl = TaxmeTestSupport.start();
		File file = tmp.resolve("decl.tax").toFile();
		Display display = Display.getDefault();
		// the user reads the error message and closes it
		Runnable user = new Runnable() {
			@Override
			public void run() {
				for (Shell shell : display.getShells()) {
					if (shell.getData() instanceof MessageDialog && shell.isVisible()) {
						shell.close();
					}
				}
				display.timerExec(100, this);
			}
		};
		display.timerExec(100, user);
		try {
			ctrl.openFile(null, true);
			change(ctrl, "Einkommen.Lohn", "Einkommen");
			// a file that cannot be written is not saved
			ctrl.getTmoCdSession().setFile(tmp.resolve("missing/decl.tax").toFile());
			assertFalse(ctrl.saveFile());
			assertFalse(ctrl.getTmoCdSession().changesSaved());
			ctrl.getTmoCdSession().setFile(file);
			assertTrue(ctrl.saveFile());
			assertTrue(file.isFile());
			assertTrue(ctrl.getTmoCdSession().changesSaved());

			// File > Close: the welcome page without the file in the title
			ctrl.closeFile();
			TaxmeTestSupport.flush();
			assertFalse(ctrl.isDeclarationOpen());
			assertNotNull(ctrl.getApp().getWelcome());
			assertEquals(Messages.configurableTranslate("taxme.cd.title"), ctrl.getShell().getText());

			// File > Open (and the history entries): the declaration back, the file in title and history
			ctrl.openFile(file, false);
			TaxmeTestSupport.flush();
			assertTrue(ctrl.isDeclarationOpen());
			assertEquals("50000", String.valueOf(value(ctrl, "Einkommen.Lohn")));
			assertTrue(ctrl.getShell().getText().endsWith(" - decl.tax"));
			assertEquals(file, ctrl.getFileHistory().firstEntry());

			// File > Import: a new, unsaved declaration filled from the file (the launcher sets the import)
			ctrl.setImportUtil(new ImportUtil(TaxmeConfig.getImportConfig()));
			ctrl.importFile(file, true);
			TaxmeTestSupport.flush();
			DvbTaxCdSession session = ctrl.getTmoCdSession();
			assertTrue(ctrl.isDeclarationOpen());
			// The imported declaration is new and has no file, so it is not saved yet.
			assertNull(session.getFile());
			assertEquals("50000", String.valueOf(value(ctrl, "Einkommen.Lohn")));
			assertFalse(session.changesSaved());
		} finally {
			// A negative delay cancels the pending timer, so the dialog closer stops with the
			// test.
			display.timerExec(-1, user);
			ctrl.openFile(null, true);
			ctrl.closeFile();
		}
	}

	@Test
	void theValueInTheFocusedFieldReachesTheSavedFile() throws Exception {
		TaxmeController ctrl = TaxmeTestSupport.start();
		File file = tmp.resolve("focused.tax").toFile();
		try {
			ctrl.openFile(null, true);
			TaxmeTestSupport.flush();
			ctrl.getTmoCdSession().setFile(file);
			// The name is typed into the field and focus stays in it, so only the save action can
			// carry the value into the model.
			assertTrue(TaxmeTestSupport.typeWithoutLeaving(ctrl.getApp().getCompositeManager().getContentPart(), "Person.Vorname", "Jonas"));
			ActionRegistry.getInstance().getAction(ActionRegistry.SAVE).run();
			ctrl.closeFile();
			ctrl.openFile(file, false);
			assertEquals("Jonas", value(ctrl, "Person.Vorname"));
		} finally {
			ctrl.openFile(null, true);
			ctrl.closeFile();
		}
	}

	/**
	 * Enters 50000 into {@code dmk} on the page {@code page}, as leaving a field does.
	 */
	private static void change(TaxmeController ctrl, String dmk, String page) {
		// Always enters 50000, which the tests compare as the string "50000".
		ModelItemDTO item = new ModelItemDTO(new BigDecimal("50000"));
		item.setTouched();
		ctrl.getTmoCdSession().update(Collections.singletonMap(dmk, item), true, false, page);
		// Refreshes the window after the direct session update, as the controller does after a
		// field is left.
		ctrl.update(false);
		TaxmeTestSupport.flush();
	}

	private static Object value(TaxmeController ctrl, String dmk) {
		// Reads the map directly, so a missing key gives null.
		ModelItemDTO item = ctrl.getTmoCdSession().getDataModel().get(dmk);
		return item == null ? null : item.getValue();
	}
}
