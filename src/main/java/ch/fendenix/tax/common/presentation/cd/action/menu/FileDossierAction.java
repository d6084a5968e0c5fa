/*
 * Lets the user edit the dossier holder's name in an input dialog prefilled with the stored value.
 * A changed name is written back to the session's data model as a single touched item. The status
 * line is then set and the view refreshed. A cancelled dialog or an unchanged name returns before
 * anything is written.
 */
package ch.fendenix.tax.common.presentation.cd.action.menu;

import ch.fendenix.tax.common.presentation.cd.Messages;
import ch.fendenix.tax.common.presentation.cd.TaxmeController;
import ch.fendenix.tax.common.presentation.cd.action.ActionBase;
import ch.fendenix.tax.common.presentation.common.Mode;
import ch.fendenix.tax.common.transfer.dto.ModelItemDTO;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.window.Window;

/**
 * File > Dossier: changes the name of the dossier holder of the declaration
 * ({@value #DMK_DOSSIER_NAME}), which the status line shows.
 */
public class FileDossierAction extends ActionBase {

	/** Data-model key of the dossier holder's name. */
	public static final String DMK_DOSSIER_NAME = "Stammdaten.Dossiertraeger.NameDossiertraeger";

	/**
	 * Creates the action.
	 */
	public FileDossierAction() {
		super("menu.file.dossier", null, "icon.menu.file.dossier");
	}

	@Override
	public void run() {
		TaxmeController ctrl = TaxmeController.getInstance();
		ModelItemDTO item = ctrl.getTmoCdSession().getModelItem(DMK_DOSSIER_NAME);
		// A missing item or a null value shows as an empty field, so confirming an empty field for
		// an unset name counts as no change.
		String current = item == null || item.getValue() == null ? "" : item.getValue().toString();
		InputDialog dlg = new InputDialog(ctrl.getShell(), Messages.configurableTranslate("menu.file.dossier"),
			Messages.configurableTranslate("label.dossier.name"), current, null);
		if (dlg.open() != Window.OK) {
			return;
		}
		String name = dlg.getValue().trim();
		// The comparison happens after trimming, so entering " X " when "X" is stored returns
		// without an update.
		if (name.equals(current)) {
			return;
		}
		// An empty name is stored as null rather than as an empty string.
		ModelItemDTO newItem = new ModelItemDTO(name.isEmpty() ? null : name);
		newItem.setTouched();
		Map<String, ModelItemDTO> changes = new HashMap<>();
		changes.put(DMK_DOSSIER_NAME, newItem);
		// In the wizard the current data-model key is passed as the last argument; in other modes
		// it is null.
		ctrl.getTmoCdSession().update(changes, true, false,
			ctrl.getMode() == Mode.WIZARD ? ctrl.getDataModelKey() : null);
		// An empty name clears the status line; any other name shows the translated ready text, a
		// space and the name.
		ctrl.getApp().setStatus(name.isEmpty() ? "" : Messages.configurableTranslate("label.ready") + " " + name);
		ctrl.update();
	}
}
