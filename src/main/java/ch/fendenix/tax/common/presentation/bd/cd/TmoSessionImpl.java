/*
 * Wraps a rule engine and an in-memory map of model items keyed by data model key, and keeps
 * per-session state around it: file, password, an unsaved-changes flag, undo history and the
 * current key. The constructor reads a gzip-compressed model description and builds the Engine.
 * loginCd then fills the map in phases, calling every registered static importer between file
 * reading, engine defaults, specific init values and recalculation. Edits go through the engine,
 * which returns undo information that is handed to UndoRedoSnapshot along with the key current
 * before the edit. Most public methods lock the instance, and several interface methods only
 * throw, return null or false, or do nothing.
 */
package ch.fendenix.tax.common.presentation.bd.cd;

import ch.fendenix.lib.resource.construct.ConstructionException;
import ch.fendenix.tax.common.engine.DataResource;
import ch.fendenix.tax.common.engine.Engine;
import ch.fendenix.tax.common.engine.LogicModelItemInfoDTO;
import ch.fendenix.tax.common.engine.expertdisplay.Barcode2DDataDTO;
import ch.fendenix.tax.common.engine.expertdisplay.Barcode2DGenerator;
import ch.fendenix.tax.common.integration.CustomModelValueImportParams;
import ch.fendenix.tax.common.integration.CustomModelValueImporter;
import ch.fendenix.tax.common.integration.TmoIdentification;
import ch.fendenix.tax.common.presentation.bd.AuthenticationData;
import ch.fendenix.tax.common.presentation.bd.TmoSession;
import ch.fendenix.tax.common.presentation.cd.TaxmeConfig;
import ch.fendenix.tax.common.presentation.cd.util.EngineXML;
import ch.fendenix.tax.common.presentation.common.imports.ImportException;
import ch.fendenix.tax.common.presentation.common.util.TaxFile;
import ch.fendenix.tax.common.transfer.dto.BelegDTO;
import ch.fendenix.tax.common.transfer.dto.ExpertDisplayInfoDTO;
import ch.fendenix.tax.common.transfer.dto.ModelItemDTO;
import ch.fendenix.tax.common.transfer.dto.PersistenceReadDTO;
import ch.fendenix.tax.common.transfer.dto.TmoSessionStateDTO;
import ch.fendenix.tax.common.transfer.dto.TmoSessionWorkStatus;
import ch.fendenix.tax.common.transfer.dto.UpdateResultDTO;
import ch.fendenix.tax.common.transfer.dto.WizardDisplayInfoDTO;
import ch.fendenix.tax.common.transfer.dto.ZuordnungsItemDTO;
import ch.fendenix.tax.common.transfer.failure.ApplicationException;
import ch.fendenix.tax.common.transfer.failure.ImportCaseNotReleasedException;
import ch.fendenix.tax.common.transfer.failure.InvalidAuthenticationException;
import ch.fendenix.tax.common.transfer.failure.InvalidModelItemKeyException;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class implements the interface {@link TmoSession}.
 * 
 */
public class TmoSessionImpl implements TmoSession {
  private static final Logger LOG = LoggerFactory.getLogger(TmoSessionImpl.class);
  /**
   * Prefix of the ApplicationException message thrown when getTmoSessionState does not report 3.
   */
  private static final String INVALID_SESSION_STATE = "invalid session state: ";

  /**
   * Engine.
   */
  private Engine engine;
  /**
   * Data proto-type.
   */
  private Map<String, ModelItemDTO> dataModel;

  /**
   * Current data model key.
   */
  private String currentDMK;

  /**
   * Undo and redo stack.
   */
  private final UndoRedoSnapshot undoRedoSnapshot = new UndoRedoSnapshot();

  /**
   * Taxme file structure. Contains the methods to read and write the model.
   */
  private TaxFile file;

  /**
   * The Password for the file.
   */
  private String password;

  /**
   * Changes saved.
   * <ul>
   * <li>after instantiaion: true</li>
   * <li>after login or password change: true</li>
   * <li>after a modification: false</li>
   * <li>after save: true</li>
   * </ul>
   */
  private boolean changesSaved = true;

  /**
   * Initialize with specific values.
   */
  private static Map<String, ModelItemDTO> specificInitValues = new HashMap<String, ModelItemDTO>();

  /**
   * Value importers.
   */
  private static List<CustomModelValueImporter> valueImporters = new CopyOnWriteArrayList<CustomModelValueImporter>();

  /**
   * Encoding of the model xml data file.
   */
  private static final String ENCODING = "ISO-8859-1";

  /**
   * Constructor.
   * 
   * @param modelPath
   *          path to model xml data file
   * @param dataResource
   *          data resource for translated enum texts
   */
  public TmoSessionImpl(final String modelPath, final DataResource dataResource) {
    // If the constructor returns normally, Engine.createEngine has run and dataModel is an empty
    // map; read or parse failures surface as ApplicationException.
    initializeEngine(modelPath, dataResource);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public synchronized void addUndoRedoStateListener(final UndoRedoSnapshot.UndoRedoStateListener listener) {
    // Listener registration is delegated under this session's lock, so it cannot interleave with
    // an undo or redo.
    undoRedoSnapshot.addUndoRedoStateListener(listener);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public synchronized void removeUndoRedoStateListener(final UndoRedoSnapshot.UndoRedoStateListener listener) {
    undoRedoSnapshot.removeUndoRedoStateListener(listener);
  }

  /**
   * Set taxme file.
   * 
   * @param newFile
   *          taxme file
   */
  public synchronized void setFile(final File newFile) {
    // Passing null leaves no file, so save and changePassword fail in saveModel until a file is
    // set again; logout relies on this.
    if (newFile == null) {
      file = null;
    } else {
      // The new TaxFile gets the password current at this moment; a later setPassword also pushes
      // the new value into it, so the two may be set in either order.
      file = new TaxFile(newFile, password);
    }
  }

  /**
   * Get taxme file.
   * 
   * @return taxme file
   */
  public synchronized File getFile() {
    // Unwraps the plain File, or null when no file is set.
    return file == null ? null : file.getFile();
  }

  /**
   * Get taxme file (internal use only).
   * 
   * @return taxme file
   */
  public synchronized TaxFile getTaxFile() {
    return file;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public synchronized void changePassword(final String oldPw, final String newPw) throws InvalidAuthenticationException {
    // The old password must equal the stored one exactly (String.equals, case-sensitive); on
    // mismatch neither the password nor the file changes.
    if (!password.equals(oldPw)) {
      throw new InvalidAuthenticationException();
    }
    // The password is switched before saving so the file is written with it; if the save then
    // fails, the new password stays in memory and the IOException is rethrown wrapped in
    // ApplicationException.
    setPassword(newPw);
    try {
      saveModel();
    } catch (final IOException e) {
      throw new ApplicationException("Failed to persist new password", e);
    }
  }

  /**
   * Set password.
   * 
   * @param pw
   *          password
   */
  private synchronized void setPassword(final String pw) {
    // Keeps the field and the current TaxFile in step, so reads and writes through the file use
    // the same password as changePassword checks against.
    password = pw;
    if (file != null) {
      file.setPassword(pw);
    }
  }

  /**
   * Save.
   * 
   * @throws IOException
   *           IOException
   */
  public synchronized void save() throws IOException {
    // saveModel throws IllegalStateException when there is no model or no file; changesSaved is
    // only set after a successful write.
    saveModel();
    changesSaved = true;
  }

  /**
   * Return true, if changes have been saved in the current session.
   * 
   * @return true, if changes have been saved in the current session
   */
  public synchronized boolean changesSaved() {
    return changesSaved;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public synchronized Map<String, ModelItemDTO> getDataModel() {
    if (dataModel != null) {
      // The read-only view wraps the map held right now; undo, redo and backtoModelSnapshot
      // replace dataModel with another map, so a view taken earlier keeps showing the old one.
      return Collections.unmodifiableMap(dataModel);
    }
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public synchronized ModelItemDTO getModelItem(final String dmk) {
    // Returns null before the model exists or after logout instead of failing.
    if (dataModel == null) {
      return null;
    }
    return dataModel.get(dmk);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public synchronized void loginCd(final String id, final String pwd) throws InvalidAuthenticationException {
    // The id is not used. The dirty flag and the history are reset first so nothing from a
    // previous session carries into the new model.
    changesSaved = true;
    undoRedoSnapshot.clear();
    // The password must be set before createDataModel so the TaxFile holds it when the file is
    // read.
    setPassword(pwd);
    try {
      // An IOException is wrapped in ApplicationException; an InvalidAuthenticationException
      // propagates unchanged. On any failure createDataModel leaves dataModel null.
      createDataModel();
    } catch (final IOException e) {
      throw new ApplicationException("Failed to perform login", e);
    }
  }

  /**
   * Only loginCd establishes a session in this class; this and the following login variants throw
   * InvalidAuthenticationException without touching any state.
   */
  @Override
  public void loginMini() throws InvalidAuthenticationException {
    throw new InvalidAuthenticationException("Login mit ZPV-Mini ist für CD nicht gestattet");
  }

  @Override
  public void loginSaml(final String token) throws InvalidAuthenticationException {
    throw new InvalidAuthenticationException("Login mit SAML-Assertion ist für CD nicht gestattet");
  }

  @Override
  public void loginDemo(final String user) throws InvalidAuthenticationException {
    throw new InvalidAuthenticationException("Login mit Demo-User ist für CD nicht gestattet");
  }

  @Override
  public synchronized void login(final String caseId) throws InvalidAuthenticationException {
    throw new InvalidAuthenticationException("login without password is not supported");
  }

  @Override
  public synchronized void login(final int mode, final String guid, final String address)
      throws InvalidAuthenticationException {
    throw new InvalidAuthenticationException("IAP login is not supported");
  }

  @Override
  public TmoIdentification login(final AuthenticationData authData) throws InvalidAuthenticationException {
    throw new InvalidAuthenticationException("Generic login is not supported");
  }

  @Override
  public void login(final TmoSessionWorkStatus tmoSessionWorkStatus, final int mode, final String guid,
      final String address,
      final String referenceNumber) throws InvalidAuthenticationException {
    throw new InvalidAuthenticationException("IAP login is not supported");
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public synchronized WizardDisplayInfoDTO getWizardDisplayInfo(final String key) {
    // Read-only variant: history and currentDMK stay as they are, and choices are not
    // auto-enabled.
    return getWizardDisplayInfo(key, false, false);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public synchronized WizardDisplayInfoDTO getWizardDisplayInfo(final String key, final boolean autoEnable) {
    // Navigation variant: the call is recorded in the undo history and key becomes the current
    // key.
    return getWizardDisplayInfo(key, true, autoEnable);
  }

  /**
   * Wrapper to call {@link Engine#getWizardDisplayInfo(Map, String, boolean, boolean, boolean, int, boolean)}.
   * 
   * @param key
   *          data model key
   * @param updateHistory
   *          flag: true update history, otherwise not
   * @param autoEnable
   *          true if auto enable choices, false if allow user manually enable choices
   * @return wizard display info
   */
  private synchronized WizardDisplayInfoDTO getWizardDisplayInfo(final String key, final boolean updateHistory,
      final boolean autoEnable) {
    if (dataModel == null) {
      return null;
    }
    try {
      // The three false flags and the value 1 are the same for every call from this class; only
      // key and autoEnable vary.
      final Engine.WizardDisplayInfoDTOAndChanges wdiDTOac =
          engine.getWizardDisplayInfo(dataModel, key, false, false, false, 1, autoEnable);
      if (updateHistory) {
        // Undo data is filed under the key that was current before this call, and only then does
        // currentDMK advance; swapping the two lines would attach the entries to the new key.
        undoRedoSnapshot.update(wdiDTOac.getUndoInformations(), currentDMK);
        currentDMK = key;
      }
      return wdiDTOac.getWizardDisplayInfoDTO();
    } catch (final InvalidModelItemKeyException imk) {
      // An invalid key is logged and null returned; the exception is raised before the history
      // update, so history and currentDMK stay unchanged.
      LOG.error("Error getting wizard display info: " + imk);
    }
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public synchronized WizardDisplayInfoDTO getWizardDisplayInfo() {
    // Uses a null key with history update, so currentDMK becomes null afterwards.
    return getWizardDisplayInfo(null, true, false);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public synchronized ExpertDisplayInfoDTO getExpertDisplayInfo(final String key, final Locale locale, final int mode) {
    if (dataModel == null) {
      return null;
    }
    try {
      // Only reads the display info: no undo entry is recorded and changesSaved is not touched.
      return engine.getExpertDisplayInfo(dataModel, key, locale, mode).getExpertDisplayInfoDTO();
    } catch (final InvalidModelItemKeyException imk) {
      LOG.error("Error getting expert display info: " + imk);
    }
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public synchronized List<ExpertDisplayInfoDTO.NavigationDTO> getExpertNavigationItems() {
    List<ExpertDisplayInfoDTO.NavigationDTO> result = null;
    try {
      // Returns null when the engine reports an invalid key.
      result = engine.getExpertNavigationItems(dataModel);
    } catch (final InvalidModelItemKeyException imk) {
      LOG.error("Error getting expert navigation item: " + imk);
    }
    return result;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public synchronized List<ExpertDisplayInfoDTO> getExpertDisplayInfos(final List<String> keys, final Locale locale,
      final int mode) {
    if (dataModel == null) {
      // With no model an empty list is returned rather than null, so callers can iterate
      // unconditionally.
      return Collections.emptyList();
    }
    // Keys whose lookup yields null are skipped and order is kept: keys [a, b, c] with b invalid
    // give [info(a), info(c)].
    final List<ExpertDisplayInfoDTO> result = new ArrayList<ExpertDisplayInfoDTO>(keys.size());
    for (final String key : keys) {
      final ExpertDisplayInfoDTO displayInfo = getExpertDisplayInfo(key, locale, mode);
      if (displayInfo != null) {
        result.add(displayInfo);
      }
    }
    return result;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public synchronized void acceptUsageConditions(final int importFlag) {
    // nothing to do
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Locale getLanguageFromModel() {
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean setLanguageInModel(final Locale userLocale) throws ImportCaseNotReleasedException {
    return false;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public synchronized TmoSessionStateDTO getTmoSessionState() {
    // A new DTO with state 3 is created on every call; the update guards below compare against
    // this value.
    return new TmoSessionStateDTO(3);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public synchronized void reinitializeSession() {
    // nothing to do
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public synchronized void delete(final String dataModelKey) {
    try {
      // The undo information is recorded against the current key, which stays unchanged. Unlike
      // update, the session is marked unsaved even when the undo map is empty.
      final Map<String, ModelItemDTO> undoInfos = engine.delete(dataModel, dataModelKey).getUndoInformations();
      undoRedoSnapshot.update(undoInfos, currentDMK);
      changesSaved = false;
    } catch (final InvalidModelItemKeyException imike) {
      LOG.error("Error deleting data model key: " + imike);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public synchronized WizardDisplayInfoDTO update(final Map<String, ModelItemDTO> newValues, final boolean errorForced,
      final boolean deleteForced, final String key) {
    WizardDisplayInfoDTO result = null;
    try {
      // Every call passes this guard as long as getTmoSessionState returns state 3.
      final int tmoState = getTmoSessionState().getState();
      if (tmoState != 3) {
        throw new ApplicationException(INVALID_SESSION_STATE + tmoState);
      }
      // The last two flags are always false here; key selects the wizard page computed into the
      // result.
      final UpdateResultDTO updateResultDTO = engine.update(dataModel, newValues, errorForced, deleteForced,
              key, false, false);
      // An update producing an empty undo map leaves changesSaved as it was, so setting identical
      // values does not make the session dirty.
      if (updateResultDTO.getUndoInformations().size() > 0) {
        changesSaved = false;
      }
      // The undo data goes to the key current before the update; currentDMK then moves to key.
      undoRedoSnapshot.update(updateResultDTO.getUndoInformations(), currentDMK);
      currentDMK = key;
      result = updateResultDTO.getWizardDisplayInfoDTO();
    } catch (final InvalidModelItemKeyException imike) {
      // On an invalid key the result is null; this method then changes neither the history,
      // currentDMK nor changesSaved.
      LOG.error("Error updating ModelItemDTO: " + imike);
    }
    return result;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public synchronized int touchCompleteModel() {
    // 1 is returned unchanged when the engine provides no expert info or reports an invalid key.
    int result = 1;
    try {
      final int tmoState = getTmoSessionState().getState();
      if (tmoState != 3) {
        throw new ApplicationException(INVALID_SESSION_STATE + tmoState);
      }
      final UpdateResultDTO urDTO = engine.touchCompleteModel(dataModel);
      // The touched values become undoable, but changesSaved is not cleared here.
      undoRedoSnapshot.update(urDTO.getUndoInformations(), currentDMK);
      final ExpertDisplayInfoDTO ediDTO = urDTO.getExpertDisplayInfoDTO();
      if (ediDTO != null) {
        result = ediDTO.getState();
      }
    } catch (final InvalidModelItemKeyException imike) {
      LOG.error("Error touching complete model: " + imike);
    }
    return result;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public synchronized void updateSilent(final Map<String, ModelItemDTO> newValues) {
    final int tmoState = getTmoSessionState().getState();
    if (tmoState != 3) {
      throw new ApplicationException(INVALID_SESSION_STATE + tmoState);
    }
    // The third argument is true. No undo entry is recorded and changesSaved is untouched, so
    // these changes can neither be undone nor show up as unsaved.
    engine.update(dataModel, newValues, true);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public synchronized void update(final Map<String, ModelItemDTO> newValues, final boolean allowDelete) {
    final int tmoState = getTmoSessionState().getState();
    if (tmoState != 3) {
      throw new ApplicationException(INVALID_SESSION_STATE + tmoState);
    }
    // allowDelete is forwarded; the session becomes dirty only when the engine reports changes,
    // and currentDMK is not moved.
    final UpdateResultDTO updateResultDTO = engine.update(dataModel, newValues, allowDelete);
    if (updateResultDTO.getUndoInformations().size() > 0) {
      changesSaved = false;
    }
    undoRedoSnapshot.update(updateResultDTO.getUndoInformations(), currentDMK);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public synchronized void importData(final Map<String, ModelItemDTO> newValues, final boolean allowDelete) {
    final int tmoState = getTmoSessionState().getState();
    if (tmoState != 3) {
      throw new ApplicationException(INVALID_SESSION_STATE + tmoState);
    }
    // Same bookkeeping as update(Map, boolean), but the values go through the engine's import
    // path.
    final UpdateResultDTO updateResultDTO = engine.importData(dataModel, newValues, allowDelete);
    if (updateResultDTO.getUndoInformations().size() > 0) {
      changesSaved = false;
    }
    undoRedoSnapshot.update(updateResultDTO.getUndoInformations(), currentDMK);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public synchronized String undo() {
    // With nothing to undo the method returns before touching changesSaved.
    if (!undoRedoSnapshot.isUndoable()) {
      return null;
    }
    // The session is marked unsaved before the snapshot call, even if it then yields no result.
    changesSaved = false;
    final UndoRedoSnapshot.UndoRedoSnapshotDTO result = undoRedoSnapshot.undo(dataModel, currentDMK);
    if (result != null) {
      // The whole map reference is replaced by the snapshot's map; values are not copied into the
      // existing map.
      dataModel = result.getDataModel();
      // The returned key tells the caller where to navigate; currentDMK itself is not updated
      // here.
      return result.getDmk();
    }
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public synchronized String redo() {
    if (!undoRedoSnapshot.isRedoable()) {
      return null;
    }
    changesSaved = false;
    final UndoRedoSnapshot.UndoRedoSnapshotDTO result = undoRedoSnapshot.redo(dataModel, currentDMK);
    if (result != null) {
      dataModel = result.getDataModel();
      return result.getDmk();
    }
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public synchronized void createModelSnapshot() {
    // Stores the current model and key so backtoModelSnapshot can later return to this point.
    undoRedoSnapshot.createModelSnapshot(dataModel, currentDMK);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public synchronized String backtoModelSnapshot() {
    // Restores the stored snapshot if one is returned; changesSaved is left as it was.
    final UndoRedoSnapshot.UndoRedoSnapshotDTO result = undoRedoSnapshot.backtoModelSnapshot(dataModel, currentDMK);
    if (result != null) {
      dataModel = result.getDataModel();
      return result.getDmk();
    }
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public synchronized WizardDisplayInfoDTO release(final String key, final Locale userLocale) {
    // Returns null on every call.
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public synchronized void logout() {
    // The file goes first, so no later save can reach the previous file. The engine is kept so a
    // following loginCd can build a new model.
    setFile(null);
    dataModel = null;
    password = null;
    changesSaved = true;
    undoRedoSnapshot.clear();
  }

  @Override
  public synchronized void completeReset() {
    try {
      // forceEmpty skips file reading. Importer failures still propagate as unchecked
      // ApplicationException. Neither the history nor changesSaved is reset.
      createDataModel(true);
    } catch (final InvalidAuthenticationException e) {
      assert false : "Illegal code path when forceEmpty flag set to 'true'";
    } catch (final IOException e) {
      assert false : "Illegal code path when forceEmpty flag set to 'true'";
    }
  }

  @Override
  public synchronized void completeReset(final Map<String, ModelItemDTO> dataModel) {
    // Throws UnsupportedOperationException on every call.
    throw new UnsupportedOperationException(
        "completeReset(Map<String, dataModel> dataModel) is not supported by this implementation");
  }

  /**
   * Not synchronized itself; the callers shown, save and changePassword, already hold the lock.
   */
  private void saveModel() throws IOException {
    if (dataModel == null) {
      throw new IllegalStateException("can't save. dataModel must not be null");
    }
    if (file == null) {
      throw new IllegalStateException("can't save. file must not be null");
    }

    // changesSaved becomes true only after a successful write; on IOException it keeps its
    // previous value.
    file.saveModel(dataModel);
    changesSaved = true;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public synchronized void autosave(final File autosaveFile) {
    // Without a model the call returns quietly, while a null target file throws
    // IllegalStateException.
    if (dataModel == null) {
      return;
    }
    if (autosaveFile == null) {
      throw new IllegalStateException("can't save. file must not be null");
    }
    // autosaves don't use a password and do not affect "changesSaved" and
    // don't invalidate the undoredoSnapshot at all
    final TaxFile taxFile = new TaxFile(autosaveFile, null);
    try {
      // A write failure is logged only, so the caller is never interrupted by a failed autosave.
      taxFile.saveModel(dataModel);
    } catch (final IOException e) {
      LOG.error("Auto-save failed", e);
    }
  }

  /**
   * Initialize engine.
   * 
   * @param modelPath
   *          model path (config file)
   * @param dataResource
   *          data resource for translated enum texts
   */
  private synchronized void initializeEngine(final String modelPath, final DataResource dataResource) {
    // if property model.xml.gen is true, generate model.xml data file
    if (Boolean.getBoolean("model.xml.gen")) {
      // The EngineXML instance is not kept; only its construction is used, and it runs before
      // modelPath is opened. Boolean.getBoolean is true only when the system property equals
      // "true", ignoring case.
      new EngineXML(".", TaxmeConfig.getString("path.xml.conf"), TaxmeConfig.getString("path.model.xml"));
    }

    // read model.xml
    BufferedReader br = null;
    // readLine strips line terminators and none are appended back, so "<a>\n<b/>" reaches the
    // engine as "<a><b/>".
    final StringBuffer xmlStructure = new StringBuffer();
    try {
      // The file at modelPath must be gzip-compressed, and its bytes are decoded as ISO-8859-1.
      final InputStream is = new GZIPInputStream(new BufferedInputStream(new FileInputStream(modelPath)));
      br = new BufferedReader(new InputStreamReader(is, ENCODING));
      String line = br.readLine();
      while (line != null) {
        xmlStructure.append(line);
        line = br.readLine();
      }
      // The data resource supplies translated enum texts; the third argument is always false here.
      engine = Engine.createEngine(xmlStructure.toString(), dataResource, false);
      dataModel = new HashMap<String, ModelItemDTO>();
    } catch (final IOException e) {
      LOG.error("Error initializing engine: ", e);
      // Both checked failures end construction with the same ApplicationException after logging.
      throw new ApplicationException("can't initialize engine", e);
    } catch (final ConstructionException e) {
      LOG.error("Error initializing engine: ", e);
      throw new ApplicationException("can't initialize engine", e);
    } finally {
      // close buffered reader
      if (br != null) {
        try {
          // Closing the reader closes the whole stream chain; a failure here is logged and not
          // rethrown.
          br.close();
        } catch (final IOException e) {
          LOG.error("Error closing buffered reader: " + br);
        }
      }
    }
  }

  /**
   * Set a map of values that will be imported.
   * 
   * @param values
   *          values
   */
  public static synchronized void setSpecificInitValues(final Map<String, ModelItemDTO> values) {
    // Static and shared by every session. The reference is stored as given, and its contents are
    // applied in initializeDataModel at the next login or reset.
    specificInitValues = values;
  }

  /**
   * This method may be called from the bootstrap routine to register an object that imports additional model item
   * values, both into empty models and into templates/user data.
   * 
   * @param customImporter
   *          the importer to add
   */
  public static void addCustomModelValueImporter(final CustomModelValueImporter customImporter) {
    // Not synchronized: the copy-on-write list accepts registrations while createDataModel
    // iterates it. Registering the same importer twice makes it run twice in every phase.
    if (customImporter == null) {
      throw new NullPointerException("Custom value importer cannot be null");
    }

    valueImporters.add(customImporter);
  }

  /**
   * Initialize data model with values and update the engine.
   */
  private synchronized void initializeDataModel() {
    // Copies the static values into a new map before handing them to the engine. With the default
    // empty map the engine update receives no changes.
    final HashMap<String, ModelItemDTO> changes = new HashMap<String, ModelItemDTO>();
    changes.putAll(specificInitValues);
    engine.update(dataModel, changes, false);
  }

  /**
   * Read the model from the file, initialize data model and update the engine.
   * 
   * @throws InvalidAuthenticationException
   *           InvalidAuthenticationException
   * @throws IOException
   *           IOException
   */
  private void createDataModel() throws InvalidAuthenticationException, IOException {
    // Normal path: the file is read when one is set.
    createDataModel(false);
  }

  /**
   * Read the model from the file, initialize data model and update the engine.
   * 
   * @param forceEmpty
   *          make new model empty, ignoring file
   * 
   * @throws InvalidAuthenticationException
   *           InvalidAuthenticationException
   * @throws IOException
   *           IOException
   */
  private void createDataModel(final boolean forceEmpty) throws InvalidAuthenticationException, IOException {
    // The new map is assigned before the params are built, so importers work on the same map that
    // ends up in dataModel.
    dataModel = new HashMap<String, ModelItemDTO>();
    // If any step throws, the finally block sets dataModel to null, so a failed build leaves no
    // partly filled model and getDataModel returns null.
    boolean done = false;
    try {
      // Only engine and dataModel are supplied; every other field is null for importers called
      // from this class.
      final CustomModelValueImportParams valueImporterParams =
          new CustomModelValueImportParams(
              null, // guid
              null, // tmoIdentification
              engine, // engine
              dataModel, // dataModel
              null, // tmoSessionWorkStatus
              null, // dataResource
              null, // currentDossier
              null, // importHelper
              null // exampleLoader
          );

      // iterate over all value importers: the Importer can manually set
      // the data model
      for (final CustomModelValueImporter valueImporter : valueImporters) {
        try {
          // Phase one: importers may write into the still empty model. An ImportException aborts
          // the build as ApplicationException.
          valueImporter.importIntoEmptyModel(valueImporterParams);
        } catch (final ImportException e) {
          throw new ApplicationException("Failed to process CustomModelValueImporter for empty model", e);
        }
      }

      final Map<String, ModelItemDTO> persistentValues;
      final boolean mustRecalculate;
      // read model.xml if file exists
      if (file != null && !forceEmpty) {
        persistentValues = file.readModel();
        mustRecalculate = true;
      } else {
        // Collections.emptyMap rejects put, so without a file the later phases receive an
        // immutable map.
        persistentValues = Collections.<String, ModelItemDTO> emptyMap();
        mustRecalculate = false;
      }

      // iterate over all value importers: the Importer can add persistent
      // values to the values from the model.xml
      for (final CustomModelValueImporter valueImporter : valueImporters) {
        try {
          // Phase two: importers may add to the values read from the file before they are copied
          // into the model.
          valueImporter.importPersistent(persistentValues, valueImporterParams);
        } catch (final ImportException e) {
          throw new ApplicationException("Failed to process CustomModelValueImporter for import-persistent phase", e);
        }
      }

      // initialize data model
      dataModel.putAll(persistentValues);

      // iterate over all value importers: the Importer can modify the
      // just created data model by modifying "persistentValues"
      for (final CustomModelValueImporter valueImporter : valueImporters) {
        // The persistent values were copied into dataModel just before this loop and are not
        // copied again here, so later edits to persistentValues reach the model only through what
        // importers write themselves.
        valueImporter.importPostUpdate(persistentValues, valueImporterParams);
      }

      // Engine defaults are applied after the file values, and importPostDefaults runs after them.
      engine.initializeDefaultValues(dataModel);

      // iterate over all value importers: the Importer can finally
      // adjust the data model AFTER the defaults are inserted
      for (final CustomModelValueImporter valueImporter : valueImporters) {
        valueImporter.importPostDefaults(persistentValues, valueImporterParams);
      }

      // The specific init values go in after defaults and before the post-initialization
      // importers.
      initializeDataModel();
      // iterate over all value importers: the Importer can modify the
      // just created data model by modifying "persistentValues"
      for (final CustomModelValueImporter valueImporter : valueImporters) {
        valueImporter.importPostInitialization(persistentValues, valueImporterParams);
      }
      // completeReset and logins without a file skip recalculation and importPostRecalculate.
      if (mustRecalculate) {
        // recalculate all values
        recalculate();

        // iterate over all value importers: the Importer can modify the
        // just created data model by modifying "persistentValues"
        for (final CustomModelValueImporter valueImporter : valueImporters) {
          valueImporter.importPostRecalculate(persistentValues, valueImporterParams);
        }
      }
      // Reached only when every phase completed, which keeps the model from being discarded in
      // finally.
      done = true;
    } finally {
      if (!done) {
        dataModel = null;
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public synchronized ExpertDisplayInfoDTO expertUpdate(final Map<String, ModelItemDTO> newValues,
      final boolean errorForced, final boolean deleteForced, final String key, final Locale locale,
      final boolean touchItems) {
    try {
      // Marks the session dirty only when changes are reported; undo data goes to currentDMK,
      // which is not moved. An invalid key is logged and null returned.
      final UpdateResultDTO result = engine.expertUpdate(dataModel, newValues, errorForced, deleteForced, key, locale,
              touchItems);
      if (result.getUndoInformations().size() > 0) {
        changesSaved = false;
      }
      undoRedoSnapshot.update(result.getUndoInformations(), currentDMK);
      return result.getExpertDisplayInfoDTO();
    } catch (final InvalidModelItemKeyException e) {
      LOG.error("Error on expert update: ", e);
      return null;
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public synchronized Map<?, ?> getOptions(final String code, final Object argument) {
    // Returns null on every call, as do getOptionsLocalized and getTmoIdentification below.
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Map<?, ?> getOptionsLocalized(final String code, final Object argument) {
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public synchronized boolean isImportable(final String dataModelKey) {
    // Delegates to the engine with a fixed false second argument and does not consult the data
    // model.
    return engine.isImportable(dataModelKey, false);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public synchronized TmoIdentification getTmoIdentification() {
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public synchronized void recalculate() {
    // Works on whatever map dataModel holds; createDataModel calls it once dataModel is already
    // assigned.
    engine.recalculate(dataModel);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Barcode2DDataDTO generateBarcode(final Barcode2DGenerator generator) {
    // Looks up a "barcode" entry in the data resource and, if present, its "barcode" list; if
    // either is missing, null lines are passed to the engine.
    final Map barcodeMap = TaxmeConfig.getDataResource().get("barcode", null, null);
    List barcodeLines = null;
    if (barcodeMap != null) {
      barcodeLines = (List) barcodeMap.get("barcode");
    }
    return engine.generateBarcode(dataModel, generator, barcodeLines);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getImageVariant() {
    // Reads the value under "Stammdaten.ImageVariant"; the value must be a String for the cast to
    // succeed. Without a model or item, null is returned.
    if (dataModel != null) {
      final ModelItemDTO imageVariantDTO = dataModel.get("Stammdaten.ImageVariant");
      if (imageVariantDTO != null) {
        return (String) imageVariantDTO.getValue();
      }
    }
    return null;
  }

  // empty methods
  @Override
  public void exitForm() {

  }

  @Override
  public void createDossierIfNotExisting() {

  }

  @Override
  public void createDossierIfNotExisting(final TmoIdentification selectedCase) {

  }

  /**
   * Unlike the other login variants, this one returns without an exception and without setting up
   * a session.
   */
  @Deprecated
  @Override
  public void login(final int mode, final String guid, final String address,
      final TmoIdentification selectedCase) throws InvalidAuthenticationException {

  }

  @Override
  public List<BelegDTO> getBelegInfo(final TmoIdentification id, final String dataModelKey) {
    // Returns null on every call, like the other document-related methods below.
    return null;
  }

  @Override
  public void setBelegInfo(final TmoIdentification id, final List<BelegDTO> belegDTOs) {

  }

  @Override
  public Map<String, ModelItemDTO> getDataToImportDataFromDossier(final TmoIdentification id,
      final String dataModelKey) {
    return null;
  }

  @Override
  public byte[] readBelegContent(final Integer belegId) {
    return null;
  }

  @Override
  public void printPdf(final TmoIdentification id, final String dataModelKey) {

  }

  @Override
  public void deleteBeleg(final Integer belegId) {

  }

  @Override
  public Map<String, ? extends ZuordnungsItemDTO> getMappingData() {
    return null;
  }

  @Override
  public Map<String, ModelItemDTO> importFromDossierMapped(final String keyFrom, final String keyTo,
      final List<PersistenceReadDTO> persistenceReadDTOs) {
    return null;
  }

  @Override
  public List<String> getExpertNavigationItemAccessKeys() throws InvalidModelItemKeyException {
    // Collects the access keys of leaf navigation items depth-first, in the order the engine
    // returns them.
    final List<String> expNavItems = new ArrayList<>();
    // An InvalidModelItemKeyException from the engine is not caught here and reaches the caller.
    final List<ExpertDisplayInfoDTO.NavigationDTO> l = engine.getExpertNavigationItems(dataModel);
    for (final ExpertDisplayInfoDTO.NavigationDTO navigationDTO : l) {
      addSubItems(navigationDTO, expNavItems);
    }
    return expNavItems;
  }

  /**
   * Collect the access keys of all leaf navigation items below the given item.
   */
  private void addSubItems(final ExpertDisplayInfoDTO.NavigationDTO navigationDTO,
      final List<String> items) {
    // Only items whose sub-items are null count as leaves, and an empty sub-item list adds
    // nothing. Example: A with sub-items [B with [C, D], E] yields [C, D, E]; A and B are not
    // added.
    if (navigationDTO.getSubItems() != null) {
      for (final ExpertDisplayInfoDTO.NavigationDTO childDTO : navigationDTO.getSubItems()) {
        addSubItems(childDTO, items);

      }
    } else {
      items.add(navigationDTO.getAccessKey());
    }

  }

  @Override
  public List<PersistenceReadDTO> getPersistenceReadDTOs() {
    // Delegates to the engine without consulting the session's data model.
    return engine.getPersistenceReadDTOs();
  }

  @Override
  public boolean hasMultipleCasesForZpv(final int zpv) {
    return false;
  }

  @Override
  public boolean hasSteuerDossier() {
    return false;
  }

  /**
   * An overload outside the interface; it returns false for any case.
   */
  public boolean hasSteuerDossier(TmoIdentification theSelectedCase) {
    return false;
  }

  @Override
  public int getLnZelleForIPhoneApp(final int dokument, final int lnDokument, final int ziffer, final int zelle) {
    // Returns 0 for any arguments.
    return 0;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isBelegordnerMann() {
    return false;
  }

  @Override
  public Map<String, LogicModelItemInfoDTO> getLogicModelItemsInfo() {
    // Delegates to the engine without consulting the session's data model.
    return engine.getLogicModelItemsInfo();
  }
}
