package ch.fendenix.tax.common.presentation.cd.widgets;

import ch.fendenix.tax.common.presentation.cd.TaxmeConfig;
import ch.fendenix.tax.common.presentation.cd.TaxmeController;
import ch.fendenix.tax.common.presentation.cd.expertdisplay.ExpertContentPart;
import ch.fendenix.tax.common.presentation.cd.expertdisplay.ExpertNavigationPart;
import ch.fendenix.tax.common.presentation.cd.parts.DebugPart;
import ch.fendenix.tax.common.presentation.cd.parts.HelpPart;
import ch.fendenix.tax.common.presentation.cd.parts.MessagePart;
import ch.fendenix.tax.common.presentation.cd.parts.TranslationPart;
import ch.fendenix.tax.common.presentation.cd.wizard.WizardContentPart;
import ch.fendenix.tax.common.presentation.cd.wizard.WizardNavigationPart;
import ch.fendenix.tax.common.presentation.common.Mode;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * Classe gérant des modes d'affichages horizontaux.
 */
public class HorizontalCompositeManager extends TaxmeCompositeManager {

	private static final String EXTRA_PANEL_HELP_WEIGHT_KEY = "compositeManager.horizontal.extraPanel.help";
	private static final String EXTRA_PANEL_MESSAGES_WEIGHT_KEY = "compositeManager.horizontal.extraPanel.messages";
	private static final String EXTRA_PANEL_TRANSLATIONS_WEIGHT_KEY =
		"compositeManager.horizontal.extraPanel.translations";
	private static final String EXTRA_PANEL_DEBUG_WEIGHT_KEY =
		"compositeManager.horizontal.extraPanel.debug";

	/**
	 * Dernière relation de la hauteur avant de cacher le zone du panneau secondaire.
	 */
	private int[] extraPanelWeights;
	/** Le Sash Horizontal contenant toutes les composites principales. */
	private SashForm sashFormHorizontal;
	/** Le Sash Horizontal contenant les composits secondaires.*/
	private SashForm extraPanel;


	@Override
	protected void setupContentInternal(@NonNull Composite parent) {
		sashFormHorizontal = new SashForm(parent, SWT.HORIZONTAL);
		sashFormHorizontal.setLayout(new FillLayout());

		Mode mode = TaxmeController.getInstance().getMode();

		// Déclare la partie Navigation
		if (mode == Mode.EXPERT) {
			navigationPart = new ExpertNavigationPart(sashFormHorizontal);
		} else {
			navigationPart = new WizardNavigationPart(sashFormHorizontal);
		}

		// Déclare la partie Contente
		if (mode == Mode.EXPERT) {
			contentPart = new ExpertContentPart(sashFormHorizontal);
		} else {
			contentPart = new WizardContentPart(sashFormHorizontal);
		}

		setupExtraPanel(sashFormHorizontal);
		// The three weights match the three children created above: navigation, content and the
		// extra panel. Creating the children in another order would apply saved weights to the
		// wrong pane.
		sashFormHorizontal.setWeights(getSashWeightsHorizontalHelpRight(mode));
	}

	/**
	 * Setup le panneau secondaire avec tous les parts associés si nécessaires.
	 * @param parent le parent du panneau secondaire.
	 */
	private void setupExtraPanel(Composite parent) {
		Mode mode = TaxmeController.getInstance().getMode();

		extraPanel = new SashForm(parent, SWT.VERTICAL);

		List<Integer> extraPanelWeights = new ArrayList<>();

		// Déclare la partie Aide
		if (super.isShortHelpEnabled()) {
			helpPart = new HelpPart(extraPanel);
			extraPanelWeights.add(TaxmeConfig.getInt(EXTRA_PANEL_HELP_WEIGHT_KEY + "." + mode.getId(), 85));
		}

		// Déclare la partie Messages
		messagePart = new MessagePart(extraPanel);
		extraPanelWeights.add(TaxmeConfig.getInt(EXTRA_PANEL_MESSAGES_WEIGHT_KEY + "." + mode.getId(), 15));

		// Déclare la partie de traductions si nécessaire
		if (TaxmeConfig.getBoolean("ToolsEnabled")) {
			translationPart = new TranslationPart(extraPanel);
			extraPanelWeights.add(TaxmeConfig.getInt(EXTRA_PANEL_TRANSLATIONS_WEIGHT_KEY + "." + mode.getId(), 20));
		}

		// Déclare la partie Debug si mode développement.
		if (TaxmeController.isDevelopmentMode()) {
			DebugPart debugPart = new DebugPart(extraPanel);
			TaxmeController.getInstance().setDebugPart(debugPart);
			extraPanelWeights.add(TaxmeConfig.getInt(EXTRA_PANEL_DEBUG_WEIGHT_KEY + "." + mode.getId(), 20));
		}

		// The array order is help, messages, then translations and debug when present;
		// saveConfiguration reads indexes 0 to 3 by that same order.
		this.extraPanelWeights =
			ArrayUtils.toPrimitive(extraPanelWeights.toArray(new Integer[extraPanelWeights.size()]));
		extraPanel.setWeights(this.extraPanelWeights);
	}

	@Override
	public void setExtraPanelVisible(boolean extraPanelVisible) {

		if (!extraPanelVisible) {
			if (extraPanel != null) {
				// Weights are kept before dispose so saveConfiguration can still persist them
				// while the panel is hidden.
				extraPanelWeights = extraPanel.getWeights();
				extraPanel.dispose();
				extraPanel = null;
				helpPart = null;
				debugPart = null;
				messagePart = null;
				translationPart = null;
			}
		} else if (extraPanel == null) {
			// Rebuilding appends the panel as the last child of the horizontal sash, so it returns
			// to the right of the content.
			setupExtraPanel(sashFormHorizontal);
			// The new parts start empty, so a refresh is needed to fill them again, help included.
			TaxmeController.getInstance().refresh(true);
		}

		sashFormHorizontal.layout(true);
	}

	@Override public void bringHelpPart() {
		// Ignore for now in horizontal.

	}

	@Override public void bringMessagePart() {
	}

	@Override public void bringDebugPart() {
	}

	@Override
	protected void disposeCompositesInternal() {
		// Disposing the horizontal sash also disposes the extra panel inside it, so only the
		// reference is cleared.
		sashFormHorizontal.dispose();
		sashFormHorizontal = null;
		extraPanel = null;
	}

	@Override
	public void resizeToDefault() {
		Mode mode = TaxmeController.getInstance().getMode();

		// On détruit tout ce qui a été configuré en horizontal
		TaxmeConfig.remove("window.sashweights1." + mode.getId() + ".0");
		TaxmeConfig.remove("window.sashweights1." + mode.getId() + ".1");
		TaxmeConfig.remove("window.sashweights1." + mode.getId() + ".2");
		// Aussi les poids de l'extraPanel
		TaxmeConfig.remove(EXTRA_PANEL_HELP_WEIGHT_KEY + "." + mode.getId());
		TaxmeConfig.remove(EXTRA_PANEL_MESSAGES_WEIGHT_KEY + "." + mode.getId());
		TaxmeConfig.remove(EXTRA_PANEL_TRANSLATIONS_WEIGHT_KEY + "." + mode.getId());
		TaxmeConfig.remove(EXTRA_PANEL_DEBUG_WEIGHT_KEY + "." + mode.getId());

		if (isSetupDone()) {
			// The three weights need the extra panel, which is built again with its default
			// weights, also when it is shown.
			setExtraPanelVisible(false);
			setExtraPanelVisible(true);
			sashFormHorizontal.setWeights(getSashWeightsHorizontalHelpRight(mode));
		}
	}

	/**
	 * Sauvegarde la configuration courante.
	 */
	@Override
	public void saveConfiguration() {
		// Before setup the sash fields are null, so reading weights would throw.
		if (!isSetupDone()) { // Si pas encore initialisé, rien à sauvegarder
			return;
		}

		Mode mode = TaxmeController.getInstance().getMode();

		int[] sashWeightsHorizontal = sashFormHorizontal.getWeights();
		for (int i = 0; i < sashWeightsHorizontal.length; ++i) {
			TaxmeConfig.setValue("window.sashweights1." + mode.getId() + "." + i, sashWeightsHorizontal[i]);
		}

		if (extraPanel != null) {
			// On sauve les poids actuels du panneau secondaire s'il existe.
			extraPanelWeights = extraPanel.getWeights();
		}
		if (extraPanelWeights != null) {
			// The weights follow the parts that setupExtraPanel created, in its order.
			int i = 0;
			if (super.isShortHelpEnabled()) {
				TaxmeConfig.setValue(EXTRA_PANEL_HELP_WEIGHT_KEY + "." + mode.getId(), extraPanelWeights[i++]);
			}
			TaxmeConfig.setValue(EXTRA_PANEL_MESSAGES_WEIGHT_KEY + "." + mode.getId(), extraPanelWeights[i++]);
			if (TaxmeConfig.getBoolean("ToolsEnabled")) {
				TaxmeConfig.setValue(EXTRA_PANEL_TRANSLATIONS_WEIGHT_KEY + "." + mode.getId(), extraPanelWeights[i++]);
			}
			if (TaxmeController.isDevelopmentMode()) {
				TaxmeConfig.setValue(EXTRA_PANEL_DEBUG_WEIGHT_KEY + "." + mode.getId(), extraPanelWeights[i]);
			}
		}
	}

	/**
	 * A missing key yields whatever getInt returns without a default.
	 */
	private int[] getSashWeightsHorizontalHelpRight(Mode mode) {
		return new int[] {
			TaxmeConfig.getInt("window.sashweights1." + mode.getId() + ".0"),
			TaxmeConfig.getInt("window.sashweights1." + mode.getId() + ".1"),
			TaxmeConfig.getInt("window.sashweights1." + mode.getId() + ".2")
		};
	}

}
