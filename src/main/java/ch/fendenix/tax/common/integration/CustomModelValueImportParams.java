package ch.fendenix.tax.common.integration;

import ch.fendenix.tax.common.engine.DataResource;
import ch.fendenix.tax.common.engine.Engine;
import ch.fendenix.tax.common.transfer.dto.ModelItemDTO;

import java.util.Map;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * What a {@link CustomModelValueImporter} works with while a session builds its data model. The
 * data model is the session's live map, so importers write into it directly.
 */
public class CustomModelValueImportParams {

	/**
	 * Only the engine and the data model are set by every session; guid, identification and data
	 * resource may be null.
	 */
	private final @Nullable String guid;
	private final @Nullable DvbTaxIdentification identification;
	private final Engine engine;
	private final Map<String, ModelItemDTO> dataModel;
	private final @Nullable DataResource dataResource;

	/**
	 * The local session passes null for everything but the engine and the data model; work
	 * status, dossier, import helper and example loader belong to server sessions and are not
	 * kept.
	 */
	public CustomModelValueImportParams(@Nullable String guid, @Nullable DvbTaxIdentification identification,
			Engine engine, Map<String, ModelItemDTO> dataModel, @Nullable Object workStatus,
			@Nullable DataResource dataResource, @Nullable Object currentDossier, @Nullable Object importHelper,
			@Nullable Object exampleLoader) {
		this.guid = guid;
		this.identification = identification;
		this.engine = engine;
		// The map is stored as given, not copied, so writes by importers go straight into the
		// session's model.
		this.dataModel = dataModel;
		this.dataResource = dataResource;
	}
}
