/*
 * Exercises the help features on the shared started controller. The short-help panel follows the
 * page and the focused field, and an expert item's short-help key maps to the same page. The Help
 * menu toggle hides and shows the panel, the help window opens on a topic with three root tabs,
 * and the About dialog shows the version. Each test closes what it opened in a finally block: the
 * declaration with its changes dropped, the help window, or the dialog.
 */
package ch.fendenix.tax.common.presentation.cd.help;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.fendenix.lib.update.VersionUtil;
import ch.fendenix.tax.common.presentation.cd.TaxmeConfig;
import ch.fendenix.tax.common.presentation.cd.TaxmeController;
import ch.fendenix.tax.common.presentation.cd.TaxmeTestSupport;
import ch.fendenix.tax.common.presentation.cd.action.menu.FileStartAction;
import ch.fendenix.tax.common.presentation.cd.action.menu.HelpMainhelpAction;
import ch.fendenix.tax.common.presentation.cd.action.menu.HelpShorthelpAction;
import ch.fendenix.tax.common.presentation.cd.dialog.HelpAboutDialog;
import ch.fendenix.tax.common.presentation.cd.help.gui.HelpApplication;
import ch.fendenix.tax.common.presentation.cd.help.model.HelpItem;
import ch.fendenix.tax.common.presentation.cd.parts.HelpPart;
import ch.fendenix.tax.common.presentation.cd.widgets.TaxmeCompositeManager;
import ch.fendenix.tax.common.transfer.dto.ExpertDisplayInfoDTO;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The help jobs as the user runs them: the short help of the page and the focused field, the short-help panel
 * toggled from the Help menu, the help window opened on a linked topic, and the About dialog.
 */
class HelpJobsTest {

	private TaxmeController ctrl;

	@BeforeEach
	void start() {
		ctrl = TaxmeTestSupport.start();
	}

	@Test
	void shortHelpFollowsThePageAndTheFocusedFieldAndTheMenuTogglesThePanel() {
		new FileStartAction().run();
		TaxmeTestSupport.flush();
		try {
			TaxmeCompositeManager panels = ctrl.getApp().getCompositeManager();
			HelpPart help = panels.getHelpPart();
			assertNotNull(help);
			// String.valueOf makes a null URL fail the assertion instead of throwing, and the URL
			// itself is the message.
			assertTrue(String.valueOf(help.getHtmlUrl()).endsWith("Personalien.htm"), help.getHtmlUrl());

			// the first text field of the page is the name; focusing it shows its own page
			texts(panels.getContentPart()).get(0).notifyListeners(SWT.FocusIn, new Event());
			TaxmeTestSupport.flush();
			assertTrue(String.valueOf(help.getHtmlUrl()).endsWith("PersonName.htm"), help.getHtmlUrl());

			// the same field on the expert form has the same short help
			String expertKey = null;
			// Reads the expert DTO directly, without switching mode, and keeps the short-help key
			// of the Person.Name item, which must map to the same page.
			for (ExpertDisplayInfoDTO.ItemDTO item : ctrl.getExpertDisplayInfoDTO(null, 1).getItems()) {
				if (item instanceof ExpertDisplayInfoDTO.ValueItemDTO
					&& "Person.Name".equals(((ExpertDisplayInfoDTO.ValueItemDTO) item).getDataModelKey())) {
					expertKey = ((ExpertDisplayInfoDTO.ValueItemDTO) item).getShortHelpKey();
				}
			}
			assertEquals("PersonName.htm", ctrl.getShortHelpMapping().get(String.valueOf(expertKey)));

			HelpShorthelpAction toggle = ctrl.getApp().getHelpShorthelpAction();
			// The checked state is set before run, as the menu's check mark would be, and run then
			// applies it.
			toggle.setChecked(false);
			toggle.run();
			TaxmeTestSupport.flush();
			assertFalse(shown(panels.getHelpPart()), "the panel hides");
			toggle.setChecked(true);
			toggle.run();
			TaxmeTestSupport.flush();
			assertTrue(shown(panels.getHelpPart()), "the panel shows again");
		} finally {
			ctrl.getTmoCdSession().logout();
			ctrl.closeFile();
			TaxmeTestSupport.flush();
		}
	}

	@Test
	void aHelpLinkOpensTheHelpWindowOnItsTopicWithOneTabPerRoot() {
		new HelpMainhelpAction(ctrl.getShell(), "ap0003").run();
		TaxmeTestSupport.flush();
		HelpApplication window = null;
		for (Shell shell : Display.getDefault().getShells()) {
			if (shell.getData() instanceof HelpApplication && !shell.isDisposed()) {
				window = (HelpApplication) shell.getData();
			}
		}
		assertNotNull(window, "the help window is open");
		try {
			assertEquals(3, window.getTabFolder().getItemCount());
			long end = System.currentTimeMillis() + 5000;
			// The browser loads asynchronously, so events are flushed until the URL names the
			// topic or 5 seconds pass.
			while (!window.getBrowser().getUrl().endsWith("ap0003.htm") && System.currentTimeMillis() < end) {
				TaxmeTestSupport.flush();
			}
			assertTrue(window.getBrowser().getUrl().endsWith("/de/ap0003.htm"), window.getBrowser().getUrl());
			// the help tools name the selected topic's file, and none without a selected topic
			HelpItem topic = (HelpItem) window.getViewer().getTree().getItem(0).getData();
			window.getViewer().setSelection(new StructuredSelection(topic));
			assertEquals(new File(TaxmeConfig.getMainhelpFilePath(topic.getTopic())).getAbsolutePath(),
				window.toolGetCurrentFullHTMLFileName());
			window.getViewer().setSelection(StructuredSelection.EMPTY);
			assertNull(window.toolGetCurrentFullHTMLFileName());
		} finally {
			window.close();
			TaxmeTestSupport.flush();
		}
	}

	@Test
	void aboutShowsTheApplicationVersion() throws Exception {
		HelpAboutDialog about = new HelpAboutDialog(ctrl.getShell());
		about.create();
		try {
			String version = VersionUtil.loadVersionConfig().getVersion();
			List<String> labels = new ArrayList<>();
			collectLabels(about.getShell(), labels);
			assertTrue(labels.stream().anyMatch(text -> text.contains(version)), labels.toString());
		} finally {
			about.close();
		}
	}

	/** Whether the control is on the screen: visible, with a size, in a visible parent with a size. */
	private static boolean shown(Control control) {
		// A null control counts as not shown.
		if (control == null) {
			return false;
		}
		// Walks from the control up through every parent; the first one that is hidden or has zero
		// width or height gives false.
		for (Control c = control; c != null; c = c.getParent()) {
			if (!c.getVisible() || c.getSize().x == 0 || c.getSize().y == 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Builds a depth-first list of every Text in child order, so index 0 is the first field of the
	 * page.
	 */
	private static List<Text> texts(Composite parent) {
		List<Text> found = new ArrayList<>();
		for (Control child : parent.getChildren()) {
			if (child instanceof Text) {
				found.add((Text) child);
			} else if (child instanceof Composite) {
				found.addAll(texts((Composite) child));
			}
		}
		return found;
	}

	/**
	 * Gathers the text of every Label depth-first into the given list, looking inside nested
	 * composites.
	 */
	private static void collectLabels(Composite parent, List<String> labels) {
		for (Control child : parent.getChildren()) {
			if (child instanceof Label) {
				labels.add(((Label) child).getText());
			} else if (child instanceof Composite) {
				collectLabels((Composite) child, labels);
			}
		}
	}
}
