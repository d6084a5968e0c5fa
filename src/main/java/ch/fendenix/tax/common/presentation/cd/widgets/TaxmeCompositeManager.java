package ch.fendenix.tax.common.presentation.cd.widgets;

import ch.fendenix.tax.common.presentation.cd.TaxmeConfig;
import ch.fendenix.tax.common.presentation.cd.parts.DebugPart;
import ch.fendenix.tax.common.presentation.cd.parts.HelpPart;
import ch.fendenix.tax.common.presentation.cd.parts.MessagePart;
import ch.fendenix.tax.common.presentation.cd.parts.TranslationPart;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.eclipse.swt.widgets.Composite;

/**
 * Composites Manager.
 */
public abstract class TaxmeCompositeManager {

	/** Indique si la vue a été setup entièrement. */
	private boolean setupDone = false;

	/** La Composite Navigation Part. */
	protected Composite navigationPart;

	/** La Composite Content Part. */
	protected Composite contentPart;

	/** La partie des composites mais pas nécessairement visible. */
	protected MessagePart messagePart;

	/** La partie des composites mais pas nécessairement visible. */
	protected HelpPart helpPart;

	/** The translation part */
	protected TranslationPart translationPart;

	/** Uniquement initialisé en mode développement */
	protected DebugPart debugPart;

	/**
	 * Setup la vue complète.
	 * @param parent Le composite parent.
	 */
	public void setupContent(@NonNull Composite parent) {
		if (parent == null) {
			throw new NullPointerException("Parent composite cannot be null.");
		}

		if (setupDone) {
			// A second setup first disposes the old composites so they are not left in the parent.
			disposeComposites();
		}

		setupContentInternal(parent);

		// Set only after the subclass setup returns; if that setup throws, the manager still
		// counts as not set up.
		setupDone = true;
	}

	/**
	 * Setup le content interne. Attention pas d'accès direct à la méthode. Passer d'abord par setupContent.
	 * @param parent Le composite parent.
	 */
	protected abstract void setupContentInternal(@NonNull Composite parent);

	/**
	 * @return TRUE si la vue est initialisée, FALSE si non.
	 */
	public boolean isSetupDone() {
		return setupDone;
	}

	/**
	 * Jette une exception si le setup n'a pas encore été effectué.
	 */
	protected void checkSetupDone() {
		if (!setupDone) {
			throw new IllegalStateException("Setup not perfomed yet.");
		}
	}

	/**
	 * Retourne la partie navigation, null si inexistant.
	 * @return navigationPart La partie navigation.
	 */
	public @Nullable Composite getNavigationPart() {
		return navigationPart;
	}

	/**
	 * Retourne le content part, null si inexistant.
	 * @return contentPart Le contenu de la fenêtre.
	 */
	public @Nullable Composite getContentPart() {
		return contentPart;
	}

	/**
	 * Retourne la partie Message (les erreurs). null si pas initialisé.
	 * @return messagePart Les messages.
	 */
	public @Nullable MessagePart getMessagePart() {
		return messagePart;
	}

	/**
	 * Retourne la partie Help (les exemples). null si pas initialisé.
	 * @return helpPart Les exemples.
	 */
	public @Nullable HelpPart getHelpPart() {
		return helpPart;
	}

	/**
	 * Return the TranslationPart.
	 */
	public @Nullable TranslationPart getTranslationPart() {
		return translationPart;
	}

	/**
	 * Affiche ou non le panneau secondaire (help, message, etc..)
	 * @param extraPanelVisible flag for extra visibility.
	 */
	public abstract void setExtraPanelVisible(boolean extraPanelVisible);

	/**
	 * Affiche la partie Aide.
	 */
	public abstract void bringHelpPart();

	/**
	 * Affiche la partie Messages.
	 */
	public abstract void bringMessagePart();

	/**
	 * Affiche la partie Debug.
	 */
	public abstract void bringDebugPart();

	/**
	 * Dispose tout les composites si les composites ont été initialisés.
	 */
	public void disposeComposites() {
		// Calling this twice is harmless, because the subclass dispose only runs while setup is
		// done.
		if (!setupDone) {
			return;
		}

		disposeCompositesInternal();

		navigationPart = null;
		contentPart = null;
		messagePart = null;
		helpPart = null;
		translationPart = null;
		debugPart = null;
		// Clearing the flag makes the next saveConfiguration do nothing until setupContent runs
		// again.
		setupDone = false;
	}

	/**
	 * Dispose tout les composites de manière interne. Il ne faut pas appeler directement cette méthode sans au préalable
	 * appeler un disposeComposites.
	 */
	protected abstract void disposeCompositesInternal();

	/**
	 * Ajuste la fenêtre à la taille deafult.
	 */
	public abstract void resizeToDefault();

	/**
	 * Sauvegarde la configuration courante.
	 */
	public abstract void saveConfiguration();

	/**
	 * @return TRUE si l'aide courte doit être affichée sinon FALSE
	 */
	public boolean isShortHelpEnabled() {
		// Help is on by default when the key is absent.
		return TaxmeConfig.getBoolean("IsShortHelpEnabled", true);
	}

}
