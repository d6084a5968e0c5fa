package ch.fendenix.tax.common.presentation.cd.action.menu;

import ch.fendenix.tax.common.presentation.cd.TaxmeController;
import ch.fendenix.tax.common.presentation.cd.action.ActionBase;

import java.util.Locale;

import org.eclipse.jface.action.IAction;

/**
 * Extras > Language > xx: asks for confirmation and restarts in the chosen language. The entry of
 * the language in use is checked.
 */
public class UtilSelectLanguageAction extends ActionBase {

	private final Locale lang;

	/**
	 * @param nlsKey text key
	 * @param lang the language
	 */
	public UtilSelectLanguageAction(final String nlsKey, final Locale lang) {
		// There is no shortcut or icon; the check marks the language in use.
		super(nlsKey, null, null, IAction.AS_CHECK_BOX);
		this.lang = lang;
		// the menu state was set before the language entries were created
		updateChecked();
	}

	@Override
	public void run() {
		TaxmeController ctrl = TaxmeController.getInstance();
		// setLocale asks for confirmation and restarts in the chosen language.
		ctrl.setLocale(lang);
		// on cancel (or a click on the language in use) the checks show the language in use again
		if (ctrl.getApp() != null) {
			ctrl.getApp().setMenuState();
		}
	}

	/**
	 * Checks the entry if its language is in use.
	 */
	public void updateChecked() {
		// Only the language codes are compared, so a locale with a country still matches the
		// language in use.
		setChecked(TaxmeController.getInstance().getLanguage().equals(lang.getLanguage()));
	}
}
