/*
 * Keeps one tax declaration session on top of an Engine: a map of data model keys to
 * ModelItemDTOs, the TaxFile it is read from and saved to under a password, and an undo/redo
 * history. login sets the password, clears the history and rebuilds the map from the file through
 * the registered importer phases. Edits go through the engine, feed the returned undo information
 * into UndoRedoSnapshot together with the current page key, and mark the session unsaved. save and
 * changePassword write through the TaxFile and mark it saved, while logout drops the file, model
 * and password. Most methods synchronize on the session, but the init values and importers are
 * static and shared by every session.
 */
package ch.fendenix.tax.common.presentation.bd.cd;

import ch.fendenix.lib.resource.construct.ConstructionException;
import ch.fendenix.tax.common.engine.DMK;
import ch.fendenix.tax.common.engine.DataResource;
import ch.fendenix.tax.common.engine.Engine;
import ch.fendenix.tax.common.engine.FileData;
import ch.fendenix.tax.common.engine.LogicModelItem;
import ch.fendenix.tax.common.engine.LogicModelItemInfoDTO;
import ch.fendenix.tax.common.engine.expertdisplay.Barcode2DDataDTO;
import ch.fendenix.tax.common.engine.expertdisplay.Barcode2DGenerator;
import ch.fendenix.tax.common.engine.modelloader.MergedModel;
import ch.fendenix.tax.common.engine.util.MergeModelUtil;
import ch.fendenix.tax.common.integration.CustomModelValueImportParams;
import ch.fendenix.tax.common.integration.CustomModelValueImporter;
import ch.fendenix.tax.common.integration.DvbTaxIdentification;
import ch.fendenix.tax.common.integration.conf.ApplicationConfig;
import ch.fendenix.tax.common.presentation.bd.AuthenticationData;
import ch.fendenix.tax.common.presentation.cd.TaxmeConfig;
import ch.fendenix.tax.common.presentation.cd.TaxmeController;
import ch.fendenix.tax.common.presentation.common.imports.ImportException;
import ch.fendenix.tax.common.presentation.common.util.FileImageSource;
import ch.fendenix.tax.common.presentation.common.util.ImageSource;
import ch.fendenix.tax.common.presentation.common.util.TaxFile;
import ch.fendenix.tax.common.transfer.dto.ExpertDisplayInfoDTO;
import ch.fendenix.tax.common.transfer.dto.ExpertDisplayInfoDTO.NavigationDTO;
import ch.fendenix.tax.common.transfer.dto.ImportType;
import ch.fendenix.tax.common.transfer.dto.ModelItemDTO;
import ch.fendenix.tax.common.transfer.dto.PersistenceReadDTO;
import ch.fendenix.tax.common.transfer.dto.SessionStateDTO;
import ch.fendenix.tax.common.transfer.dto.UpdateResultDTO;
import ch.fendenix.tax.common.transfer.dto.WizardDisplayInfoDTO;
import ch.fendenix.tax.common.transfer.failure.ApplicationException;
import ch.fendenix.tax.common.transfer.failure.ImportCaseNotReleasedException;
import ch.fendenix.tax.common.transfer.failure.InvalidAuthenticationException;
import ch.fendenix.tax.common.transfer.failure.InvalidModelItemKeyException;
import ch.fendenix.tax.common.transfer.failure.NotYetImplementedException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractDvbTaxCdSessionImpl implements
		DvbTaxCdSession {

	/**
	 * Returned by login. It is never in demo mode, and it reads the tax year from
	 * ApplicationConfig on every call, so the year follows the configuration rather than being
	 * fixed at login.
	 */
	private static final class CdDvbTaxIdentification implements
			DvbTaxIdentification, Cloneable {

		private static final long serialVersionUID = 1L;

		public boolean isDemoMode() {
			return false;
		}

		public int getSteuerjahr() {
			return ApplicationConfig.getInstance().getJahr();
		}

		@Override
		public Object clone() throws CloneNotSupportedException {
			return super.clone();
		}

	}

	/**
	 * Built once by initializeEngine from either constructor. Every read, update and recalculation
	 * of the data model goes through it.
	 */
	private @NonNull Engine engine;
	/**
	 * Current declaration values keyed by data model key. It is null after logout or after a
	 * failed createDataModel, when most readers return null or an empty result. undo, redo and
	 * backtoModelSnapshot replace the whole map.
	 */
	private @Nullable Map<String, ModelItemDTO> dataModel;
	/**
	 * True after login, save and logout. Edits that return undo information set it false, and so
	 * do undo and redo.
	 */
	private boolean changesSaved = true;

	private static final Logger LOG = LoggerFactory
			.getLogger(AbstractDvbTaxCdSessionImpl.class);
	private static final String INVALID_SESSION_STATE = "invalid session state: ";

	/**
	 * Key of the page last shown with history or last updated. It is passed to undoRedoSnapshot
	 * with each change, so an undo can hand back the page to return to.
	 */
	private @Nullable
	String currentDMK;

	//
	// "undo/redo"-Funktionalitätsklasse
	//
	private final @NonNull
	UndoRedoSnapshot undoRedoSnapshot = new UndoRedoSnapshot();

	/**
	 * Wraps the chosen file together with the session password. setPassword must update it as
	 * well, because setFile copies the password only when the wrapper is created.
	 */
	private @Nullable
	TaxFile file;
	/**
	 * Only stored and returned here; loading and saving do not use it.
	 */
	private File sourceTaxFile;
	/**
	 * Set by login and changePassword, and cleared by logout. changePassword compares against it,
	 * and each TaxFile created by setFile receives it.
	 */
	private String password;
	/**
	 * Static, so it is shared by all sessions and applied on every model rebuild, after the engine
	 * defaults. The setter replaces the reference, so the caller's map is used as is.
	 */
	private static Map<String, ModelItemDTO> specificInitValues = new HashMap<String, ModelItemDTO>();
	/**
	 * Copy-on-write, so an importer can be added while createDataModel iterates the list. Every
	 * registered importer runs for every session.
	 */
	private static final List<CustomModelValueImporter> valueImporters = new CopyOnWriteArrayList<CustomModelValueImporter>();

	/**
	 * Reads the model from modelPath. A reload merge, if enabled, runs first and writes the merged
	 * model to the path configured as path.model.xml.
	 */
	protected AbstractDvbTaxCdSessionImpl(@SuppressWarnings("checkstyle:hiddenfield") String modelPath,
										  @SuppressWarnings("checkstyle:hiddenfield") DataResource dataResource) {
		try {
			// Either the controller flag or the system property model.reload.enabled triggers a merge
			// from source before the model file is read.
			if (TaxmeController.getInstance().isModelReload() || Boolean.getBoolean("model.reload.enabled")) {
				mergeModelFromSource();
			}
			MergedModel model = MergedModel.fromFile(Paths.get(modelPath));
			initializeEngine(model, dataResource);
		} catch (IOException e) {
			// Only read errors from MergedModel.fromFile arrive here, because mergeModelFromSource
			// wraps its own IOException in an IllegalStateException.
			throw new IllegalArgumentException("Could not read/parse model: " + modelPath, e);
		}
	}

	/**
	 * Takes a model already in memory, so no reload merge and no file read take place.
	 */
	protected AbstractDvbTaxCdSessionImpl(MergedModel model, DataResource dataResource) {
		initializeEngine(model, dataResource);
	}

	@Override
	public synchronized void addUndoRedoStateListener(UndoRedoSnapshot.UndoRedoStateListener li) {
		undoRedoSnapshot.addUndoRedoStateListener(li);
	}

	@Override
	public synchronized void removeUndoRedoStateListener(UndoRedoSnapshot.UndoRedoStateListener li) {
		undoRedoSnapshot.removeUndoRedoStateListener(li);
	}

	@Override
	public synchronized void setFile(@Nullable File file) {
		// A null file detaches the session from any file, after which save throws
		// IllegalStateException.
		if (file == null) {
			this.file = null;
		} else {
			// Takes the password current at this moment. Calling login before setFile therefore
			// gives the file the login password.
			this.file = new TaxFile(file, password);
		}
	}

	@Override
	@Nullable
	public synchronized File getFile() {
		return file == null ? null : file.getFile();
	}

	@Override
	public void setSourceTaxFile(File file) {
		sourceTaxFile = file;
	}

	@Override
	public File getSourceTaxFile() {
		return sourceTaxFile;
	}

	@Override
	public synchronized @Nullable
	TaxFile getTaxFile() {
		return file;
	}

	@Override
	public synchronized void changePassword(String oldPw, String newPw) throws InvalidAuthenticationException {
		// The old password must equal the stored one, or InvalidAuthenticationException is thrown
		// and nothing changes. On a match the new password goes into the session and the file
		// before saving. If there is no file or no model, saveModel throws IllegalStateException
		// after the password has already changed in memory.
		if (!password.equals(oldPw)) {
			throw new InvalidAuthenticationException();
		}
		setPassword(newPw);
		// The new password is propagated to the file object (in-memory)
		// and then the file is saved.
		try {
			saveModel();
		} catch (IOException e) {
			throw new ApplicationException("Failed to persist new password", e);
		}
	}

	private synchronized void setPassword(String pw) {
		this.password = pw;
		if (file != null) {
			file.setPassword(pw);
		}
	}

	@Override
	public synchronized void save() throws IOException {
		saveModel();
	}

	@Override
	public synchronized boolean changesSaved() {
		return changesSaved;
	}

	/**
	 * Lets subclasses mark the session saved or unsaved directly.
	 */
	protected synchronized void setChangesSaved(boolean changesSaved) {
		this.changesSaved = changesSaved;
	}

	@Override
	public synchronized @Nullable
	Map<String, ModelItemDTO> getDataModel() {
		// Returns a read-only view of the live map, so later edits are visible through it.
		return dataModel != null ? Collections.unmodifiableMap(dataModel) : null;
	}

	@Override
	public synchronized @Nullable
	ModelItemDTO getModelItem(@Nullable String dmk) {
		// With no model loaded, every key yields null.
		if (dataModel == null) {
			return null;
		}
		return dataModel.get(dmk);
	}

	@Override
	public DvbTaxIdentification login(AuthenticationData authData) throws InvalidAuthenticationException {
		// authData must be a CDAuthenticationData, otherwise the cast throws ClassCastException.
		// The saved flag and the history are reset, and the password is set before
		// createDataModel, so the file object carries it when the model is read.
		CDAuthenticationData cdAuth = (CDAuthenticationData) authData;
		// We reset the state "changesSaved" to start the session.
		changesSaved = true;
		undoRedoSnapshot.clear();
		setPassword(cdAuth.getPassword());
		try {
			createDataModel();
		} catch (IOException e) {
			// Only IOException is wrapped here. An InvalidAuthenticationException from reading the
			// file reaches the caller, and createDataModel leaves dataModel null in that case.
			throw new ApplicationException("Failed to perform login", e);
		}
		return new CdDvbTaxIdentification();
	}

	/**
	 * Shows a page without recording anything in the undo history and without moving currentDMK.
	 */
	public synchronized @Nullable
	WizardDisplayInfoDTO getWizardDisplayInfo(@Nullable String key) {
		return getWizardDisplayInfo(key, false, false);
	}

	@Override
	public synchronized @Nullable
	WizardDisplayInfoDTO getWizardDisplayInfo(@Nullable String key, boolean autoEnable) {
		return getWizardDisplayInfo(key, true, autoEnable);
	}

	/**
	 * Shared path for the overloads above and below. When updateHistory is set, the undo
	 * information from the engine call is recorded against the previous page before currentDMK
	 * moves to key. Swapping these two steps would record the change against the new page.
	 */
	private synchronized @Nullable
	WizardDisplayInfoDTO getWizardDisplayInfo(@Nullable String key, boolean updateHistory, boolean autoEnable) {
		if (dataModel == null) {
			return null;
		}
		Engine.WizardDisplayInfoDTOAndChanges wdiDTOac =
				engine.getWizardDisplayInfo(dataModel, key, false, false, false, 1, autoEnable);
		if (updateHistory) {
			undoRedoSnapshot.update(wdiDTOac.getUndoInformations(), currentDMK);
			currentDMK = key;
		}
		return wdiDTOac.getWizardDisplayInfoDTO();
	}

	@Override
	public synchronized @Nullable
	WizardDisplayInfoDTO getWizardDisplayInfo() {
		// A null key leaves the choice of page to the engine. The call is recorded in the history
		// like a normal page change.
		return getWizardDisplayInfo(null, true, false);
	}

	@Override
	public synchronized @Nullable
	ExpertDisplayInfoDTO getExpertDisplayInfo(@Nullable String key, Locale locale, int mode) {
		if (dataModel == null) {
			return null;
		}
		return engine.getExpertDisplayInfo(dataModel, key, locale, mode).getExpertDisplayInfoDTO();
	}

	@Override
	public synchronized List<NavigationDTO> getExpertNavigationItems() {
		// Passes dataModel even when it is null, unlike getExpertDisplayInfo, so the result then
		// depends on how the engine handles null.
		return engine.getExpertNavigationItems(dataModel);
	}

	/**
	 * Keys that yield no display info are skipped, so the result can be shorter than keys. For
	 * example, three keys with one null result give a list of two.
	 */
	public synchronized @NonNull List<ExpertDisplayInfoDTO> getExpertDisplayInfos(List<String> keys, Locale locale,
                                                                                  int mode) {
		if (dataModel == null) {
			return Collections.emptyList();
		}
		List<ExpertDisplayInfoDTO> result = new ArrayList<>(keys.size());
		for (String key : keys) {
			ExpertDisplayInfoDTO displayInfo = getExpertDisplayInfo(key, locale, mode);
			if (displayInfo != null) {
				result.add(displayInfo);
			}
		}
		return result;
	}

	public synchronized void acceptUsageConditions(@NonNull ImportType importFlag) {
	}

	@Nullable
	public Locale getLanguageFromModel() {
		return null;
	}

	public boolean setLanguageInModel(@Nullable Locale userLocale) throws ImportCaseNotReleasedException {
		return false;
	}

	/**
	 * Always returns state 3, which is the only state the edit methods accept. In this class their
	 * state check therefore passes, and a subclass overriding this method can block edits.
	 */
	public synchronized @Nullable
	SessionStateDTO getTmoSessionState() {
		return new SessionStateDTO(3);
	}

	public synchronized void reinitializeSession() {
	}

	@Override
	public synchronized void delete(@NonNull String dataModelKey) {
		try {
			Map<String, ModelItemDTO> undoInfos = engine.delete(dataModel, dataModelKey).getUndoInformations();
			undoRedoSnapshot.update(undoInfos, currentDMK);
			changesSaved = false;
		} catch (InvalidModelItemKeyException imike) {
			LOG.error("Error deleting data model key: " + imike);
		}
	}

	@Override
	public synchronized @Nullable
	WizardDisplayInfoDTO update(@NonNull Map<String, ModelItemDTO> newValues, boolean errorForced, boolean deleteForced,
							   String key) {
		WizardDisplayInfoDTO result = null;
		try {
			int tmoState = getTmoSessionState().getState();
			if (tmoState != 3) {
				throw new ApplicationException(INVALID_SESSION_STATE + tmoState);
			}
			UpdateResultDTO updateResultDTO = engine.update(dataModel, newValues, errorForced, deleteForced, key, false, false);
			if (!updateResultDTO.getUndoInformations().isEmpty()) {
				changesSaved = false;
			}
			undoRedoSnapshot.update(updateResultDTO.getUndoInformations(), currentDMK);
			currentDMK = key;
			result = updateResultDTO.getWizardDisplayInfoDTO();
		} catch (InvalidModelItemKeyException imike) {
			LOG.error("Error updating ModelItemDTO: " + imike);
		}
		return result;
	}

	@Override
	public synchronized int touchCompleteModel() {
		int result = 1;
		try {
			int tmoState = getTmoSessionState().getState();
			if (tmoState != 3) {
				throw new ApplicationException(INVALID_SESSION_STATE + tmoState);
			}
			UpdateResultDTO urDTO = engine.touchCompleteModel(dataModel);
			undoRedoSnapshot.update(urDTO.getUndoInformations(), currentDMK);
			ExpertDisplayInfoDTO ediDTO = urDTO.getExpertDisplayInfoDTO();
			if (ediDTO != null) {
				result = ediDTO.getState();
			}
		} catch (InvalidModelItemKeyException imike) {
			LOG.error("Error touching complete model: " + imike);
		}

		return result;
	}

	@Override
	public synchronized void updateSilent(Map<String, ModelItemDTO> newValues) {
		int tmoState = getTmoSessionState().getState();
		if (tmoState != 3) {
			throw new ApplicationException(INVALID_SESSION_STATE + tmoState);
		}
		// no declaration open (e.g. the menu state after close): nothing to write into
		if (dataModel == null) {
			return;
		}
		engine.update(dataModel, newValues, true);
	}

	/**
	 * Same as the wizard update, but it returns no page and does not move currentDMK.
	 */
	public synchronized void update(@NonNull Map<String, ModelItemDTO> newValues, boolean allowDelete) {
		int tmoState = getTmoSessionState().getState();
		if (tmoState != 3) {
			throw new ApplicationException(INVALID_SESSION_STATE + tmoState);
		}
		UpdateResultDTO updateResultDTO = engine.update(dataModel, newValues, allowDelete);
		if (!updateResultDTO.getUndoInformations().isEmpty()) {
			changesSaved = false;
		}
		undoRedoSnapshot.update(updateResultDTO.getUndoInformations(), currentDMK);
	}


	/**
	 * Same bookkeeping as update(Map, boolean), but the values go through the engine's import
	 * path.
	 */
	public synchronized void importData(@NonNull Map<String, ModelItemDTO> newValues, boolean allowDelete) {
		int tmoState = getTmoSessionState().getState();
		if (tmoState != 3) {
			throw new ApplicationException(INVALID_SESSION_STATE + tmoState);
		}
		UpdateResultDTO updateResultDTO = engine.importData(dataModel, newValues, allowDelete);
		if (!updateResultDTO.getUndoInformations().isEmpty()) {
			changesSaved = false;
		}
		undoRedoSnapshot.update(updateResultDTO.getUndoInformations(), currentDMK);
	}

	@Override
	public synchronized @Nullable
	String undo() {
		if (!undoRedoSnapshot.isUndoable()) {
			return null;
		}
		changesSaved = false;
		UndoRedoSnapshot.UndoRedoSnapshotDTO result = undoRedoSnapshot.undo(dataModel, currentDMK);
		if (result != null) {
			dataModel = result.getDataModel();
			return result.getDmk();
		}
		return null;
	}

	@Override
	public synchronized  String redo() {
		if (!undoRedoSnapshot.isRedoable()) {
			return null;
		}
		changesSaved = false;
		UndoRedoSnapshot.UndoRedoSnapshotDTO result = undoRedoSnapshot.redo(dataModel, currentDMK);
		if (result != null) {
			dataModel = result.getDataModel();
			return result.getDmk();
		}
		return null;
	}

	@Override
	public synchronized void createModelSnapshot() {
		undoRedoSnapshot.createModelSnapshot(dataModel, currentDMK);
	}

	@Override
	public synchronized String backtoModelSnapshot() {
		// Replaces dataModel with the stored state when one is returned, and returns its page key.
		// changesSaved is not changed.
		UndoRedoSnapshot.UndoRedoSnapshotDTO result = undoRedoSnapshot.backtoModelSnapshot(dataModel, currentDMK);
		if (result != null) {
			dataModel = result.getDataModel();
			return result.getDmk();
		}
		return null;
	}

	public synchronized WizardDisplayInfoDTO release(String key, Locale userLocale) {
		return null;
	}

	@Override
	public synchronized void logout() {
		// setFile(null) runs before the password is cleared. With the model gone, display methods
		// return null and updateSilent becomes a no-op.
		setFile(null);
		dataModel = null;
		this.password = null;
		changesSaved = true;
		undoRedoSnapshot.clear();
	}

	public synchronized void completeReset() {
		// Rebuilds the model without reading the file, so it only gets importer values, engine
		// defaults and init values, with no recalculation. Checked exceptions come only from the
		// file read, so they are not expected here. The asserts flag them only when assertions are
		// enabled; otherwise they are dropped. History and the saved flag are untouched.
		try {
			createDataModel(true);
		} catch (InvalidAuthenticationException e) {
			assert false : "Illegal code path when forceEmpty flag set to 'true'";
		} catch (IOException e) {
			assert false : "Illegal code path when forceEmpty flag set to 'true'";
		}
	}

	public synchronized void completeReset(Map<String, ModelItemDTO> dataModel) {
		throw new UnsupportedOperationException("completeReset(Map<String, dataModel> dataModel) is not supported " +
				"by this implementation");
	}

	private void saveModel() throws IOException {
		// Both checks run before anything is written. The lambda reads file and dataModel when it
		// runs inside the synchronized writer method.
		if (dataModel == null) {
			throw new IllegalStateException("can't save. dataModel must not be null");
		}
		if (file == null) {
			throw new IllegalStateException("can't save. file must not be null");
		}
		saveModel(() -> file.saveModel(dataModel));
	}

	protected final synchronized void saveModel(@NonNull ModelWriter modelWriter) throws IOException {
		// Make sure all changes haven't yet been lost if saving fails
		modelWriter.writeModel();
		// Set only after writeModel returns normally. An IOException leaves the flag as it was and
		// reaches the caller.
		changesSaved = true;
	}

	@Override
	public synchronized void autosave(File autosaveFile) {
		// With no model this is a no-op, checked even before the null file. The copy is written
		// without a password, and neither the session file nor changesSaved changes. Write errors
		// are only logged.
		if (dataModel == null) {
			return;
		}
		if (autosaveFile == null) {
			throw new IllegalStateException("can't save. file must not be null");
		}
		TaxFile taxFile = new TaxFile(autosaveFile, null);
		try {
			taxFile.saveModel(dataModel);
		} catch (IOException e) {
			// We merely log the error here
			LOG.error("Auto-save failed", e);
		}
	}

	/**
	 * Initializes the engine to use with this session.
	 *
	 * @param modelFile the merged model which the engine will use
	 * @param dataResource The data resource that this engine should use to get the resources from
	 */
	private synchronized void initializeEngine(MergedModel modelFile, DataResource dataResource) {
		try {
			// dataModel starts as an empty map, so the getters and edits work before login.
			engine = Engine.createEngine(modelFile.asString(), dataResource, false);
			dataModel = new HashMap<String, ModelItemDTO>();
		} catch (ConstructionException e) {
			LOG.error("Error initializing engine: ", e);
			throw new ApplicationException("can't initialize engine", e);
		}
	}

	private void mergeModelFromSource() {
		// Both system properties are required, and xml.conf is resolved relative to the base
		// directory. The merged result is written to the file configured as path.model.xml.
		String modelBaseDir = System.getProperty("model.reload.basedir");
		if (modelBaseDir == null) {
			throw new IllegalArgumentException("Absoluter Pfad zum Model-Directory muss gesetzt sein in Property: " +
					"model.reload.basedir");
		}
		String xmlConfPath = System.getProperty("model.reload.xmlconf.pathrelative");
		if (xmlConfPath == null) {
			throw new IllegalArgumentException("relativer Pfad zu xml.conf muss gesetzt sein in Property: " +
					"model.reload.xmlconf.pathrelative");
		}
		File baseDir = new File(modelBaseDir);
		File xmlConf = new File(baseDir, xmlConfPath);
		if (!xmlConf.exists()) {
			throw new IllegalArgumentException("xml.conf existiert nich im Pfad: " + xmlConf);
		}
		try {
			new MergeModelUtil(baseDir, xmlConf).merge(new File(TaxmeConfig.getString("path.model.xml")));
		} catch (IOException e) {
			throw new IllegalStateException("Failed to reload model from disk.", e);
		}
	}

	/**
	 * Sets the values the data model is initialized with.
	 */
	public static synchronized void setSpecificInitValues(Map<String, ModelItemDTO> values) {
		// Replaces the shared reference. The map given is used as is, so the caller's later
		// changes to it affect later rebuilds in every session.
		specificInitValues = values;
	}

	/**
	 * Adds a custom value importer to the presentation.
	 *
	 * @param customImporter must not be {@code null}
	 * @exception NullPointerException is thrown if the customImporter is {@code null}.
	 */
	public static void addCustomModelValueImporter(CustomModelValueImporter customImporter) {
		if (customImporter == null) {
			throw new NullPointerException("Custom value importer cannot be null");
		}
		valueImporters.add(customImporter);
	}

	private synchronized void initializeDataModel() {
		// Copies the static values into a fresh map, so the engine receives its own map rather
		// than the shared one. It makes the same engine call the allowDelete overload makes, with
		// false.
		HashMap<String, ModelItemDTO> changes = new HashMap<String, ModelItemDTO>();
		changes.putAll(specificInitValues);
		engine.update(dataModel, changes, false);
	}

	private synchronized void createDataModel() throws InvalidAuthenticationException, IOException {
		createDataModel(false);
	}

	/**
	 * Rebuilds the data model in a fixed order: empty-model importers, persistent read,
	 * importPersistent, copy into the model, importPostUpdate, engine defaults, specific init
	 * values, importPostInitialization, and, only when values were read, recalculate and
	 * importPostRecalculate. Each importer phase sees the model as the steps before it left it, so
	 * moving a step changes what importers observe and which values win.
	 */
	private synchronized void createDataModel(boolean forceEmpty) throws InvalidAuthenticationException, IOException {
		// The importer params hold this same new map, so importers write straight into the model
		// the session keeps. If any step throws, including an unchecked exception from a later
		// phase, the finally block sets dataModel back to null.
		dataModel = new HashMap<String, ModelItemDTO>();
		boolean done = false;
		try {
			CustomModelValueImportParams valueImporterParams =
					new CustomModelValueImportParams(null, null, engine, dataModel, null, null, null, null,
							null);

			for (CustomModelValueImporter valueImporter : valueImporters) {
				try {
					valueImporter.importIntoEmptyModel(valueImporterParams);
				} catch (ImportException e) {
					throw new ApplicationException("Failed to process CustomModelValueImporter for empty model", e);
				}
			}

			// read data model from file
			Map<String, ModelItemDTO> persistentValues;
			if (forceEmpty) {
				// If we're in an empty model, we (obviously) don't want to read one from the file.
				persistentValues = Collections.emptyMap();
			} else {
				// Protected, so a subclass can take stored values from elsewhere. The base version
				// reads the TaxFile.
				persistentValues = readDataModel();
			}

			// Fixed before importPersistent runs, so importer changes to persistentValues do not
			// decide whether recalculation happens.
			boolean mustRecalculate = !persistentValues.isEmpty();

			for (CustomModelValueImporter valueImporter : valueImporters) {
				try {
					valueImporter.importPersistent(persistentValues, valueImporterParams);
				} catch (ImportException e) {
					throw new ApplicationException("Failed to process CustomModelValueImporter for "
							+ "import-persistent phase", e);
				}
			}

			// Stored values overwrite anything the empty-model importers put under the same key.
			// For example, a key set to 0 by an importer and to 5 in the file ends up as 5.
			dataModel.putAll(persistentValues);

			for (CustomModelValueImporter valueImporter : valueImporters) {
				valueImporter.importPostUpdate(persistentValues, valueImporterParams);
			}

			engine.initializeDefaultValues(dataModel);

			for (CustomModelValueImporter valueImporter : valueImporters) {
				valueImporter.importPostDefaults(persistentValues, valueImporterParams);
			}

			// Init values go through the engine update after the defaults.
			initializeDataModel();

			for (CustomModelValueImporter valueImporter : valueImporters) {
				valueImporter.importPostInitialization(persistentValues, valueImporterParams);
			}

			// Only do this if there really was data loaded from a file:
			if (mustRecalculate) {
				// Runs only for models read with values. A new file or completeReset skips both
				// the recalculation and the post-recalculate importers.
				recalculate();

				for (CustomModelValueImporter valueImporter : valueImporters) {
					valueImporter.importPostRecalculate(persistentValues, valueImporterParams);
				}
			}

			done = true;
		} finally {
			if (!done) {
				dataModel = null;
			}
		}
	}

	protected Map<String, ModelItemDTO> readDataModel() throws InvalidAuthenticationException, IOException {
		// Without a file this returns a new empty map, so no recalculation follows.
		return (file != null) ? file.readModel() : new HashMap<String, ModelItemDTO>(200);
	}

	@Override
	public synchronized ExpertDisplayInfoDTO expertUpdate(@NonNull Map<String, ModelItemDTO> newValues, boolean errorForced,
														 boolean deleteForced, String key, Locale locale, boolean touchItems) {
		// Unlike update, there is no session state check and currentDMK does not move. The session
		// is marked unsaved only when the engine reports changes.
		UpdateResultDTO result = engine.expertUpdate(dataModel, newValues, errorForced, deleteForced, key, locale, touchItems);
		if (!result.getUndoInformations().isEmpty()) {
			changesSaved = false;
		}
		undoRedoSnapshot.update(result.getUndoInformations(), currentDMK);
		return result.getExpertDisplayInfoDTO();
	}

	@SuppressWarnings("nullness")
	public synchronized Map<?, ?> getOptions(String code, Object param) {
		return null;
	}


	@SuppressWarnings("nullness")
	public Map<?, ?> getOptionsLocalized(String code, Object param) {
		return null;
	}

	public synchronized @Nullable
	DvbTaxIdentification getTmoIdentification() {
		return null;
	}

	public synchronized void recalculate() {
		// Passes the current map as is, which may be null after logout.
		engine.recalculate(dataModel);
	}

	public synchronized Barcode2DDataDTO generateBarcode(Barcode2DGenerator generator) {
        Map barcodeMap;
        try {
            // The barcode configuration comes from the data resource entry barcode. An
            // IllegalArgumentException counts as no configuration, which leaves barcodeLines null
            // for the engine.
            barcodeMap = TaxmeConfig.getDataResource().get("barcode", null, null);
        } catch (IllegalArgumentException e) {
            barcodeMap = Collections.emptyMap();
        }
        List barcodeLines = null;
        if (barcodeMap != null) {
            barcodeLines = (List) barcodeMap.get("barcode");
        }
		return engine.generateBarcode(dataModel, generator, barcodeLines);
	}

	@Override
	public synchronized String getImageVariant() {
		if (dataModel != null) {
			// Returns the ImageVariant value as a String. It returns null when no model is loaded
			// or the item is missing.
			ModelItemDTO imageVariantDTO = dataModel.get("Stammdaten.ImageVariant");
			if (imageVariantDTO != null) {
				return (String) imageVariantDTO.getValue();
			}
		}
		return null;
	}

	public void exitForm() {

	}

	public synchronized List<String> getExpertNavigationItemAccessKeys() {
		// Flattens the navigation tree into the access keys of its leaves, in depth-first order.
		List<String> expNavItems = new ArrayList<String>();
		List<NavigationDTO> l = engine.getExpertNavigationItems(dataModel);
		for (NavigationDTO navigationDTO : l) {
			addSubItems(navigationDTO, expNavItems);
		}
		return expNavItems;
	}

	private void addSubItems(NavigationDTO navigationDTO, List<String> items) {
		// A node whose sub-item list is not null adds only its children, even when the list is
		// empty. Only nodes with a null list add their own key. For example, A{B, C{D}} yields [B,
		// D].
		if (navigationDTO.getSubItems() != null) {
			for (NavigationDTO childDTO : navigationDTO.getSubItems()) {
				addSubItems(childDTO, items);
			}
		} else {
			items.add(navigationDTO.getAccessKey());
		}
	}

	public List<PersistenceReadDTO> getPersistenceReadDTOs() {
		return engine.getPersistenceReadDTOs();
	}

	public boolean hasMultipleCasesForZpv(int zpv) {
		return false;
	}

	public Map<String, LogicModelItemInfoDTO> getLogicModelItemsInfo() {
		return engine.getLogicModelItemsInfo();
	}

	@Override
	public synchronized int getDataModelState() {
		return engine.getDataModelState(dataModel);
	}

	@Override
	public @NonNull
	Map<String, LogicModelItem> getLogicModel() {
		// Read-only view over the engine's logic model.
		return Collections.unmodifiableMap(engine.getLogicModel());
	}

	private final ImageSource formImageSource = null;

	@Override
	public ImageSource getFormImageSource() {
		// Creates a new source on each call from the configured form image directory.
		return new FileImageSource(new File(TaxmeConfig.getFormImagesDir()));
	}

	@Override
	public ImageSource getImageSource() {
		return new FileImageSource(new File(TaxmeConfig.getImageDir()));
	}

	public @Nullable
	FileData getFileData(@NonNull DMK dmk) {
		// Throws for every DMK.
		throw new NotYetImplementedException("for DMK: " + dmk);
	}
}
