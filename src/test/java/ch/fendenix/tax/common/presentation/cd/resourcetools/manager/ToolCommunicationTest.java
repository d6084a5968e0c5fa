/*
 * Drives three help tools of a started application against real files and configuration. The first
 * test points the configured HTML editor at a shell script that writes its first argument to a
 * file, runs the main and short help edit actions on a new declaration, and compares the written
 * path. The second builds a throwaway help folder of twelve matching pages and runs an index
 * search into a ListViewer. The third checks that disposing a registered label removes it from the
 * translation manager. Each test that changes TaxmeConfig puts the earlier value back in a finally
 * block.
 */
package ch.fendenix.tax.common.presentation.cd.resourcetools.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import ch.fendenix.tax.common.presentation.cd.TaxmeConfig;
import ch.fendenix.tax.common.presentation.cd.TaxmeController;
import ch.fendenix.tax.common.presentation.cd.TaxmeTestSupport;
import ch.fendenix.tax.common.presentation.cd.action.menu.FileStartAction;
import ch.fendenix.tax.common.presentation.cd.resourcetools.TranslationManager;
import ch.fendenix.tax.common.presentation.cd.resourcetools.action.ToolEditOnMainHelpAction;
import ch.fendenix.tax.common.presentation.cd.resourcetools.action.ToolEditOnShortHelpAction;
import ch.fendenix.tax.common.presentation.cd.resourcetools.index.IndexModel;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.io.FileUtils;
import org.eclipse.jface.viewers.ListViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The help tools of the main window: the main help and the short help of the shown page are opened in the
 * configured external HTML editor, the help index search lists the matching pages, and the translation
 * manager lets go of disposed controls.
 */
class ToolCommunicationTest {

	/**
	 * Configuration key that holds the external HTML editor program; it is saved before the test
	 * and restored afterward.
	 */
	private static final String EDITOR = "ToolHtmlEditorName";

	@TempDir
	Path dir;

	@Test
	void mainAndShortHelpOfThePageOpenInTheExternalEditor() throws IOException {
		TaxmeController ctrl = TaxmeTestSupport.start();
		// an "editor" that notes the file it is given
		Path edited = dir.resolve("edited.txt");
		Path editor = dir.resolve("editor.sh");
		// The script overwrites the target with its first argument, so after each action the file
		// holds only the most recent path.
		Files.writeString(editor, "#!/bin/sh\necho \"$1\" > '" + edited + "'\n", StandardCharsets.UTF_8);
		editor.toFile().setExecutable(true);
		String savedEditor = TaxmeConfig.getString(EDITOR);
		TaxmeConfig.setValue(EDITOR, editor.toString());
		// Opens a new declaration so that the actions have a shown page to take the help names
		// from.
		new FileStartAction().run();
		TaxmeTestSupport.flush();
		try {
			new ToolEditOnMainHelpAction(ctrl.getApp()).run();
			// The main help path is compared in the form getPath gives and the short help path in
			// absolute form, matching what each action hands to the editor.
			assertEquals(new File(TaxmeConfig.getMainhelpFilePath("ap0001.htm")).getPath(),
				Files.readString(edited, StandardCharsets.UTF_8).trim());

			new ToolEditOnShortHelpAction(ctrl.getApp()).run();
			assertEquals(new File(TaxmeConfig.getShorthelpFilePath("Personalien.htm")).getAbsolutePath(),
				Files.readString(edited, StandardCharsets.UTF_8).trim());
		} finally {
			// A null saved value means the key was not set before, so it is removed rather than
			// set.
			if (savedEditor == null) {
				TaxmeConfig.remove(EDITOR);
			} else {
				TaxmeConfig.setValue(EDITOR, savedEditor);
			}
			// Same teardown as the wizard tests: log out first, then close the file.
			ctrl.getTmoCdSession().logout();
			ctrl.closeFile();
			TaxmeTestSupport.flush();
		}
	}

	@Test
	void theHelpIndexSearchListsEveryMatchingPage() throws Exception {
		TaxmeController ctrl = TaxmeTestSupport.start();
		String helpDir = "target/index-test/";
		Path pages = Path.of(helpDir, ctrl.getLanguage());
		// The folder is deleted first so pages left by an earlier run cannot raise the count;
		// pages go into the subfolder named after the current language.
		FileUtils.deleteDirectory(new File(helpDir));
		Files.createDirectories(pages);
		// Each page holds Nachweis followed by its number, so all twelve match the lowercase term
		// searched below.
		for (int i = 0; i < 12; i++) {
			Files.writeString(pages.resolve("page" + i + ".htm"), "<p>Nachweis " + i + "</p>", StandardCharsets.UTF_8);
		}
		String savedDir = TaxmeConfig.getString("mainhelp.dir");
		TaxmeConfig.setValue("mainhelp.dir", helpDir);
		// A child shell gives the viewer a parent that the finally block disposes, taking the
		// viewer with it.
		Shell shell = new Shell(ctrl.getShell());
		try {
			ListViewer viewer = new ListViewer(shell);
			IndexModel model = new IndexModel(ctrl.getApp(), viewer);
			viewer.setContentProvider(model);
			viewer.setLabelProvider(model);
			// a term starting with n, with more hits than one page
			model.search("nachweis");
			assertEquals(12, viewer.getList().getItemCount());
		} finally {
			shell.dispose();
			TaxmeConfig.setValue("mainhelp.dir", savedDir);
		}
	}

	@Test
	void aDisposedControlLeavesTheTranslationManager() {
		TaxmeController ctrl = TaxmeTestSupport.start();
		Label label = new Label(ctrl.getShell(), SWT.NONE);
		TranslationManager.getInstance().registerControl(label, "title.translation");
		// Nothing unregisters the label explicitly, so the assertion passes only if the manager
		// drops the control when it is disposed.
		label.dispose();
		assertFalse(TranslationManager.getInstance().getRegisteredControls().containsKey(label));
	}
}
