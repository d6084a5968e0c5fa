package ch.fendenix.tax.common.presentation.cd.resourcetools.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;

import ch.fendenix.tax.common.presentation.cd.TaxmeConfig;
import ch.fendenix.tax.common.presentation.cd.TaxmeController;
import ch.fendenix.tax.common.presentation.cd.TaxmeTestSupport;
import ch.fendenix.tax.common.presentation.cd.action.menu.FileStartAction;
import ch.fendenix.tax.common.presentation.cd.resourcetools.action.ToolEditOnMainHelpAction;
import ch.fendenix.tax.common.presentation.cd.resourcetools.action.ToolEditOnShortHelpAction;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The help tools of the main window: the main help and the short help of the shown page are opened in the
 * configured external HTML editor.
 */
class ToolCommunicationTest {

	private static final String EDITOR = "ToolHtmlEditorName";

	@TempDir
	Path dir;

	@Test
	void mainAndShortHelpOfThePageOpenInTheExternalEditor() throws IOException {
		TaxmeController ctrl = TaxmeTestSupport.start();
		// an "editor" that notes the file it is given
		Path edited = dir.resolve("edited.txt");
		Path editor = dir.resolve("editor.sh");
		Files.writeString(editor, "#!/bin/sh\necho \"$1\" > '" + edited + "'\n", StandardCharsets.UTF_8);
		editor.toFile().setExecutable(true);
		String savedEditor = TaxmeConfig.getString(EDITOR);
		TaxmeConfig.setValue(EDITOR, editor.toString());
		new FileStartAction().run();
		TaxmeTestSupport.flush();
		try {
			new ToolEditOnMainHelpAction(ctrl.getApp()).run();
			assertEquals(new File(TaxmeConfig.getMainhelpFilePath("ap0001.htm")).getPath(),
				Files.readString(edited, StandardCharsets.UTF_8).trim());

			new ToolEditOnShortHelpAction(ctrl.getApp()).run();
			assertEquals(new File(TaxmeConfig.getShorthelpFilePath("Personalien.htm")).getAbsolutePath(),
				Files.readString(edited, StandardCharsets.UTF_8).trim());
		} finally {
			if (savedEditor == null) {
				TaxmeConfig.remove(EDITOR);
			} else {
				TaxmeConfig.setValue(EDITOR, savedEditor);
			}
			ctrl.getTmoCdSession().logout();
			ctrl.closeFile();
			TaxmeTestSupport.flush();
		}
	}
}
