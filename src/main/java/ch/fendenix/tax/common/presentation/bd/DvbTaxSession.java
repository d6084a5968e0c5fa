package ch.fendenix.tax.common.presentation.bd;

import ch.fendenix.tax.common.engine.LogicModelItem;
import ch.fendenix.tax.common.integration.DvbTaxIdentification;
import ch.fendenix.tax.common.transfer.dto.ExpertDisplayInfoDTO;
import ch.fendenix.tax.common.transfer.dto.ModelItemDTO;
import ch.fendenix.tax.common.transfer.dto.WizardDisplayInfoDTO;
import ch.fendenix.tax.common.transfer.failure.InvalidAuthenticationException;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A session on one tax declaration: login, the data model, the wizard and expert displays, and
 * the updates the user makes through them.
 */
public interface DvbTaxSession {

	/**
	 * Opens the declaration and builds its data model.
	 *
	 * @param authData the credentials
	 * @return the identification of the declaration
	 * @throws InvalidAuthenticationException if the credentials are wrong
	 */
	DvbTaxIdentification login(AuthenticationData authData) throws InvalidAuthenticationException;

	/**
	 * Closes the declaration; the data model is dropped.
	 */
	void logout();

	/**
	 * @return a read-only view of the data model, null when no declaration is open
	 */
	@Nullable Map<String, ModelItemDTO> getDataModel();

	/**
	 * @param dmk a data-model key
	 * @return the item under the key, null if absent
	 */
	@Nullable ModelItemDTO getModelItem(@Nullable String dmk);

	/**
	 * @return the logic model items by key
	 */
	Map<String, LogicModelItem> getLogicModel();

	/**
	 * @return the worst state of the data model (1 ok, 2 warning, 3 missing value, 4 error)
	 */
	int getDataModelState();

	/**
	 * @return the image variant chosen by the model, null for none
	 */
	@Nullable String getImageVariant();

	/**
	 * @param key the page key, null for the first page, {@code T[n]} for a table entry
	 * @param autoEnable whether a page that is not applicable may be opened
	 * @return the wizard page, null when no declaration is open
	 */
	@Nullable WizardDisplayInfoDTO getWizardDisplayInfo(@Nullable String key, boolean autoEnable);

	/**
	 * @param key the form key, null for the first form
	 * @param locale the display locale
	 * @param mode 1 screen, 2 print
	 * @return the expert form, null when no declaration is open
	 */
	@Nullable ExpertDisplayInfoDTO getExpertDisplayInfo(@Nullable String key, Locale locale, int mode);

	/**
	 * @return the navigation of the expert forms
	 */
	List<ExpertDisplayInfoDTO.NavigationDTO> getExpertNavigationItems();

	/**
	 * Stores values entered in the wizard, recalculates and validates.
	 *
	 * @param newValues the values by key
	 * @param errorForced whether values with errors are stored
	 * @param deleteForced whether values that become not applicable are deleted; without it such
	 *            a change is not applied and the result carries delete warnings
	 * @param key the page to return
	 * @return the page after the update
	 */
	@Nullable WizardDisplayInfoDTO update(Map<String, ModelItemDTO> newValues, boolean errorForced,
			boolean deleteForced, String key);

	/**
	 * The expert counterpart of {@link #update(Map, boolean, boolean, String)}.
	 *
	 * @param touchItems whether the items of the form are marked as touched
	 * @return the form after the update
	 */
	ExpertDisplayInfoDTO expertUpdate(Map<String, ModelItemDTO> newValues, boolean errorForced,
			boolean deleteForced, String key, Locale locale, boolean touchItems);

	/**
	 * Deletes an item or a table row with its cells.
	 *
	 * @param dataModelKey the key
	 */
	void delete(String dataModelKey);

	/**
	 * Marks every applicable input as touched, so that missing values show.
	 *
	 * @return the state of the data model
	 */
	int touchCompleteModel();

	/**
	 * Recomputes the calculated values.
	 */
	void recalculate();

	/**
	 * Imports values, e.g. of another tax file, recording undo information.
	 *
	 * @param newValues the values by key
	 * @param allowDelete whether a null value removes a key
	 */
	void importData(Map<String, ModelItemDTO> newValues, boolean allowDelete);
}
