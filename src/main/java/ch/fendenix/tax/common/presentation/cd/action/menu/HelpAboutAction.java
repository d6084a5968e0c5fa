package ch.fendenix.tax.common.presentation.cd.action.menu;

import ch.fendenix.tax.common.presentation.cd.action.ActionBase;
import ch.fendenix.tax.common.presentation.cd.dialog.HelpAboutDialog;

import org.eclipse.swt.widgets.Display;

/**
 * Help > About: shows the about page and the version of the application. Used in the main and
 * in the help window, so the dialog belongs to the active shell.
 */
public class HelpAboutAction extends ActionBase {

	/**
	 * Creates the action.
	 */
	public HelpAboutAction() {
		super("menu.help.about", null, "icon.window.about");
	}

	@Override
	public void run() {
		// Display.getCurrent is null off the UI thread, so this must run on that thread.
		new HelpAboutDialog(Display.getCurrent().getActiveShell()).open();
	}
}
