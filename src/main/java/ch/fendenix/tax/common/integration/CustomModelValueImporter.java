package ch.fendenix.tax.common.integration;

import ch.fendenix.tax.common.presentation.common.imports.ImportException;
import ch.fendenix.tax.common.transfer.dto.ModelItemDTO;

import java.util.Map;

/**
 * Hooks into the phases in which a session builds its data model, in this order: the empty
 * model, the values read from the file (before they are copied into the model), after the copy,
 * after the defaults, after the initial values and, only when values were read, after the
 * recalculation. {@code persistentValues} are the values read from the file.
 */
public interface CustomModelValueImporter {

	/**
	 * Runs first, on the empty model. Only this phase and importPersistent may throw
	 * ImportException.
	 */
	void importIntoEmptyModel(CustomModelValueImportParams params) throws ImportException;

	/**
	 * Runs before the copy, so changes made to persistentValues here reach the model.
	 */
	void importPersistent(Map<String, ModelItemDTO> persistentValues, CustomModelValueImportParams params)
			throws ImportException;

	void importPostUpdate(Map<String, ModelItemDTO> persistentValues, CustomModelValueImportParams params);

	void importPostDefaults(Map<String, ModelItemDTO> persistentValues, CustomModelValueImportParams params);

	void importPostInitialization(Map<String, ModelItemDTO> persistentValues, CustomModelValueImportParams params);

	/**
	 * Skipped when no values were read from the file.
	 */
	void importPostRecalculate(Map<String, ModelItemDTO> persistentValues, CustomModelValueImportParams params);
}
