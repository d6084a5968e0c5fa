package ch.fendenix.tax.common.transfer.dto;

import java.util.HashMap;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * The result of a change to the data model: the undo information and the display to show afterwards.
 */
public class UpdateResultDTO {

	/**
	 * A null value means the key was absent before, so use containsKey to tell it apart from a key
	 * that did not change.
	 */
	private final Map<String, ModelItemDTO> undoInformations;
	private final @Nullable WizardDisplayInfoDTO wizardDisplayInfoDTO;
	private final @Nullable ExpertDisplayInfoDTO expertDisplayInfoDTO;

	/**
	 * @param undoInformations every changed key mapped to its previous item (null value: the key was absent); null
	 *        means no change
	 * @param wizardDisplayInfoDTO the wizard page to show, may be null
	 * @param expertDisplayInfoDTO the expert form to show, may be null
	 */
	public UpdateResultDTO(@Nullable Map<String, ModelItemDTO> undoInformations,
		@Nullable WizardDisplayInfoDTO wizardDisplayInfoDTO, @Nullable ExpertDisplayInfoDTO expertDisplayInfoDTO)
	{
		// A null map becomes an empty modifiable HashMap, so the getter never returns null; a
		// given map is kept, not copied, so its owner's later changes show through.
		this.undoInformations = undoInformations != null ? undoInformations : new HashMap<String, ModelItemDTO>();
		this.wizardDisplayInfoDTO = wizardDisplayInfoDTO;
		this.expertDisplayInfoDTO = expertDisplayInfoDTO;
	}

	/**
	 * @return every changed key mapped to its previous item, a null value meaning the key was absent (never null)
	 */
	public Map<String, ModelItemDTO> getUndoInformations() {
		return undoInformations;
	}

	/**
	 * @return the wizard page to show, may be null
	 */
	public @Nullable WizardDisplayInfoDTO getWizardDisplayInfoDTO() {
		return wizardDisplayInfoDTO;
	}

	/**
	 * @return the expert form to show, may be null
	 */
	public @Nullable ExpertDisplayInfoDTO getExpertDisplayInfoDTO() {
		return expertDisplayInfoDTO;
	}
}
