/*
 * Switches the main window to the horizontal layout through the layout actions and hides the
 * short-help panel. It then runs the window resize action and checks that the panel comes back
 * with the current page's help and that the three sash weights are reset. A new declaration is
 * opened and saved first, so the window has pages to show. The finally block puts back the classic
 * layout and closes the file, so later tests start from the same state.
 */
package ch.fendenix.tax.common.presentation.cd.action.menu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.fendenix.tax.common.presentation.cd.TaxmeController;
import ch.fendenix.tax.common.presentation.cd.TaxmeTestSupport;
import ch.fendenix.tax.common.presentation.cd.action.ActionRegistry;
import ch.fendenix.tax.common.presentation.cd.widgets.ClassicCompositeManager;
import ch.fendenix.tax.common.presentation.cd.widgets.HorizontalCompositeManager;

import java.nio.file.Path;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Toolbar classic / horizontal layout and Extras &gt; Window resize.
 */
class ChangeLayoutActionTest {

	@TempDir
	Path tmp;

	@Test
	void horizontalLayoutRearrangesThePanelsAndWindowResizeRestoresTheDefaultWeightsAndTheShortHelp() throws Exception {
		TaxmeController ctrl = TaxmeTestSupport.start();
		ctrl.openFile(null, false);
		TaxmeTestSupport.flush();
		// The session's file is pointed into the JUnit temporary directory, which JUnit removes
		// after the test, before the declaration is saved.
		ctrl.getTmoCdSession().setFile(tmp.resolve("layout.tax").toFile());
		ctrl.getTmoCdSession().save();
		try {
			choose("menu.layout.horizontal");
			assertInstanceOf(HorizontalCompositeManager.class, ctrl.getApp().getCompositeManager());
			// Looks for the sash with three panels, which are navigation, content and help; a sash
			// with another count of weights is skipped.
			SashForm sash = findSash(ctrl.getShell(), 3);
			assertNotNull(sash, "navigation, content and help side by side");

			// the short help hidden, the resize shows it again
			Action shortHelp = ActionRegistry.getInstance().getAction(ActionRegistry.HELP_SHORTHELP);
			shortHelp.setChecked(false);
			shortHelp.run();
			TaxmeTestSupport.flush();
			assertNull(ctrl.getApp().getCompositeManager().getHelpPart());
			new UtilWindowResizeAction().run();
			TaxmeTestSupport.flush();
			// the panel shown again has the current page's help at once
			String help = ctrl.getApp().getCompositeManager().getHelpPart().getHtmlUrl();
			assertTrue(String.valueOf(help).endsWith("Personalien.htm"), help);
			assertTrue(shortHelp.isChecked());
			// the shipped defaults 20 / 60 / 20
			int[] weights = sash.getWeights();
			// Side weights must be equal within 2 and the middle about three times a side within
			// 6: for 20/60/20, 20 equals 20 and 3 × 20 = 60, and the deltas allow small
			// differences in the computed weights.
			assertEquals(weights[0], weights[2], 2);
			assertEquals(3 * weights[0], weights[1], 6);
		} finally {
			choose("menu.layout.classic");
			assertInstanceOf(ClassicCompositeManager.class, ctrl.getApp().getCompositeManager());
			ctrl.closeFile();
		}
	}

	/**
	 * Every layout action with a matching key is checked before it runs, so it sees itself
	 * selected; the flush lets the rebuilt panels settle before the caller asserts.
	 */
	private static void choose(String nlsKey) {
		for (ChangeLayoutAction action : ActionRegistry.getInstance().getChangeLayoutActions()) {
			if (action.getNlsKey().equals(nlsKey)) {
				action.setChecked(true);
				action.run();
			}
		}
		TaxmeTestSupport.flush();
	}

	/**
	 * Depth-first search of the widget tree that returns the first SashForm with exactly the given
	 * number of weights, or null when there is none.
	 */
	private static SashForm findSash(Composite parent, int panels) {
		for (Control child : parent.getChildren()) {
			if (child instanceof SashForm && ((SashForm) child).getWeights().length == panels) {
				return (SashForm) child;
			}
			if (child instanceof Composite) {
				SashForm found = findSash((Composite) child, panels);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
