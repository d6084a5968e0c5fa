package ch.fendenix.tax.common.presentation.cd;

import ch.fendenix.tax.common.engine.expertdisplay.ExpertDisplayUtil;
import ch.fendenix.tax.common.engine.wizarddisplay.DisplayItemUniqueID;
import ch.fendenix.tax.common.integration.conf.ApplicationConfig;
import ch.fendenix.tax.common.presentation.bd.DvbTaxSession;
import ch.fendenix.tax.common.presentation.bd.cd.CDAuthenticationData;
import ch.fendenix.tax.common.presentation.bd.cd.DvbTaxCdSession;
import ch.fendenix.tax.common.presentation.cd.action.ActionRegistry;
import ch.fendenix.tax.common.presentation.cd.dialog.TaxmeInputDialog;
import ch.fendenix.tax.common.presentation.cd.expertdisplay.ExpertContentPart;
import ch.fendenix.tax.common.presentation.cd.expertdisplay.ExpertNavigationPart;
import ch.fendenix.tax.common.presentation.cd.help.parser.HelpParser;
import ch.fendenix.tax.common.presentation.cd.help.util.EditableHelpMapping;
import ch.fendenix.tax.common.presentation.cd.listeners.CloseListener;
import ch.fendenix.tax.common.presentation.cd.listeners.CloseListenerFactory;
import ch.fendenix.tax.common.presentation.cd.parts.DebugPart;
import ch.fendenix.tax.common.presentation.cd.parts.HelpPart;
import ch.fendenix.tax.common.presentation.cd.parts.MessagePart;
import ch.fendenix.tax.common.presentation.cd.parts.TranslationPart;
import ch.fendenix.tax.common.presentation.cd.resourcetools.TranslationManager;
import ch.fendenix.tax.common.presentation.cd.util.DialogUtil;
import ch.fendenix.tax.common.presentation.cd.util.FileHistory;
import ch.fendenix.tax.common.presentation.cd.util.GuiUtil;
import ch.fendenix.tax.common.presentation.cd.util.MessageControlMapper;
import ch.fendenix.tax.common.presentation.cd.util.OpenException;
import ch.fendenix.tax.common.presentation.cd.util.OsSupport;
import ch.fendenix.tax.common.presentation.cd.util.TaxFileConfig;
import ch.fendenix.tax.common.presentation.cd.widgets.TaxmeCompositeManager;
import ch.fendenix.tax.common.presentation.cd.wizard.WizardContentPart;
import ch.fendenix.tax.common.presentation.cd.wizard.WizardNavigationPart;
import ch.fendenix.tax.common.presentation.common.Mode;
import ch.fendenix.tax.common.presentation.common.imports.ImportUtil;
import ch.fendenix.tax.common.presentation.common.util.FileImageSource;
import ch.fendenix.tax.common.presentation.common.util.ImageSource;
import ch.fendenix.tax.common.transfer.dto.ExpertDisplayInfoDTO;
import ch.fendenix.tax.common.transfer.dto.LocalizationHelper;
import ch.fendenix.tax.common.transfer.dto.MessageItemDTO;
import ch.fendenix.tax.common.transfer.dto.ModelItemDTO;
import ch.fendenix.tax.common.transfer.dto.WizardDisplayInfoDTO;
import ch.fendenix.tax.common.transfer.failure.InvalidAuthenticationException;
import ch.fendenix.tax.common.transfer.failure.InvalidModelItemKeyException;
import ch.fendenix.tax.common.transfer.failure.TaxFileCorruptedException;

import java.awt.geom.Point2D;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Der Controller für die APP. (Model-View-Controller)
 */
public class TaxmeController {

    private static final Logger LOG = LoggerFactory.getLogger(TaxmeController.class);

    /**
     * Lazily created by getInstance; setInstance can replace it at any time, and both are
     * synchronized on the class so a reader never sees a half-assigned instance.
     */
    private static TaxmeController instance = null;

    /**
     * used to save the datamodel key from which an wizard link has been followed; null if no wizard link is active.
     */
    private String wizardLinkDmk = null;

    private Taxme taxme = null;

    private DvbTaxCdSession tmoSession = null;

    private String dataModelKey = null;
    private String formAccessKey = null;

    /**
     * The history capacity is read once from the config when the controller is built;
     * readFileHistory later fills it from the "file.<i>.path" entries.
     */
    private final FileHistory fileHistory = new FileHistory(TaxmeConfig.getInt("file.history.size"));

    /**
     * Loaded while the field is initialised, so a missing or unreadable mapping file never stops
     * construction; the controller then starts with an empty mapping.
     */
    private final EditableHelpMapping shortHelpMapping = retrieveShortHelpMapping();

    private ImageSource imageSource = null;
    private ImageSource iconSource = null;

    private WizardDisplayInfoDTO currentWizardDTO = null;
    private ExpertDisplayInfoDTO currentExpertDTO = null;

    private Mode mode = null;

    private @NonNull Locale currentLocale = Locale.GERMAN;

    private boolean declarationOpen = false;

    private static final String LANGUAGE = "language";

    private HashMap<DisplayItemUniqueID, GuiEditorEntry> guiEdits = null;

    private DebugPart debugPart = null;

    private ImportUtil importUtil = null;

    private boolean modelReload = false;

    /**
     * Read once at construction. When true, an opened file is worked on as a local temp copy and
     * the session's source tax file holds the path the user chose; title, history and save all
     * depend on that split.
     */
    private boolean isTempTaxfileEnabled = ApplicationConfig.getInstance().isTempTaxfileEnabled();

    /**
     * Constructor für den TaxmeController - Initialisiert die Locale.
     */
    public TaxmeController() {
        setupLocale();
    }

    /**
     * Setzt aufgrund der Config-Datei das jeweilige Land (Sprache) für die Anwendung.
     */
    private void setupLocale() {
        // initially set language to application config
        String lang = TaxmeConfig.getString(LANGUAGE);
        // Only a missing config entry triggers detection; any stored value, even one other than
        // "de" or "fr", is used unchanged.
        if (lang == null) {
            lang = Locale.getDefault().getLanguage();
            // Only French is kept from the system locale; every other system language falls back
            // to German, so a system set to "it" gives "de".
            if ("fr".equalsIgnoreCase(lang)) {
                lang = "fr";
            } else {
                lang = "de";
            }
            // The detected language is written back so later starts skip detection.
            TaxmeConfig.setValue(LANGUAGE, lang);
        }
        // The country is always "CH", so the locale is de_CH or fr_CH whatever the system country
        // is.
        currentLocale = new Locale(lang, "CH"); //$NON-NLS-1$ //$NON-NLS-2$;
    }

    /**
     * Gibt die globale Instanz von TaxmeController zurück
     *
     * @return Instanz von TaxmeController
     */
    public static synchronized TaxmeController getInstance() {
        if (instance == null) {
            instance = new TaxmeController();
        }
        return instance;
    }

    /**
     * setzt die globale Instanz von Taxme Controller.
     *
     * @param instance Controller für die APP
     */
    public static synchronized void setInstance(@NonNull TaxmeController instance) {
        TaxmeController.instance = instance;
    }
    /**
     * Liest die Zuordnung vom Ressourcenkey für Kurzhilfen zu absoluten IDs zur TR
     * ein, die im Konfigfile hinterlegt ist.
     * Wenn ein Fehler beim öffnen oder lesen passiert, werden leere HelpMappings zurückgegeben.
     *
     * @return Mappings von Kurzhilfe zu DMK Intern
     */
    private static EditableHelpMapping retrieveShortHelpMapping() {
        String helpMappingLocation = TaxmeConfig.getShortHelpMappingFilePath();
        boolean fallbackOnParent = ApplicationConfig.getInstance()
            .getBoolean("helpMappings.cd.fallbackOnParent", false);
        // Kept outside the try so the finally block can close it even when the FileInputStream
        // constructor throws; closeQuietly accepts the resulting null.
        BufferedInputStream bis = null;
        EditableHelpMapping helpMapping;
        try {
            bis = new BufferedInputStream(new FileInputStream(helpMappingLocation));
            helpMapping = EditableHelpMapping.load(bis, fallbackOnParent);
        } catch (IOException e) {
            // An unreadable file is treated like an empty mapping, with the same fallbackOnParent
            // flag as a successful load, so lookups behave the same way apart from the missing
            // entries.
            LOG.error("Failed to retrieve help mappings located under {}, assume empty", helpMappingLocation, e);
            helpMapping = EditableHelpMapping.loadEmpty(fallbackOnParent);
        } finally {
            IOUtils.closeQuietly(bis);
        }
        return helpMapping;
    }

    /**
     * Persistiert die Änderungen an den Mappings von Kurzhilfekeys zu Resourcen Layer
     * unter dem konfigurierten Pfad.
     */
    public void storeHelpMapping() {
        String helpMappingLocation = TaxmeConfig.getShortHelpMappingFilePath();
        BufferedOutputStream bos = null;
        try {
            // FileOutputStream truncates the existing file first, so a failure while storing can
            // leave a partly written mapping file; the error is only logged.
            bos = new BufferedOutputStream(new FileOutputStream(helpMappingLocation));
            shortHelpMapping.store(bos);
        } catch (IOException e) {
            LOG.error("Failled to persist help mappings under {}, assume empty", helpMappingLocation, e);
        } finally {
            IOUtils.closeQuietly(bos);
        }
    }

    /**
     * Oeffnet ein File.
     *
     * @param file File zum oeffnen von der Festplatte
     * @param force soll Frage zur Speicherung gestellt werden
     */
    public void openFile(File file, boolean force) {
        openFile(file, null, force);
    }

    /**
     * Importiert ein File.
     *
     * @param file File zum oeffnen von der Festplatte
     * @param force soll Frage zur Speicherung gestellt werden
     */
    public void importFile(File file, boolean force) {
        openFile(null, file, force);
    }

    /**
     * Checks the datamodel version of the file to be opened.
     *
     * @throws InvalidAuthenticationException
     * @throws IOException
     * @throws OpenException
     */
    private void checkFileVersionToOpen()
        throws InvalidAuthenticationException, IOException, OpenException {
        // Reads the model straight from the file before any login, so an incompatible file is
        // rejected before a password is asked for.
        Map<String, ModelItemDTO> newModel = tmoSession.getTaxFile().readModel();
        if (!TaxFileConfig.getInstance().checkVersion(newModel)) {
            // Thrown as an unchecked exception on purpose: in openFile it is caught by the generic
            // handler and shown as an unknown open error.
            throw new RuntimeException("DataModel version check failed.");
        }
    }

    /**
     * Oeffnet ein File.
     *
     * @param file      File zum öffnen von der Festplatte
     * @param importFrom Datei die importiert werden soll, null für keinen Import
     * @param force     soll Frage zur Speicherung gestellt werden
     */
    public void openFile(File file, File importFrom, boolean force) {
        // With force false, the user can save, discard or cancel; on cancel the current
        // declaration stays open and nothing else changes.
        if (!force && !askForSave()) {
            return;
        }

        // The previous declaration is logged out before the session is pointed at the new file;
        // the same session object is reused.
        if (declarationOpen) {
            tmoSession.logout();
        }

        boolean finished = false;
        // A null file means a new or import-only declaration, which has no source to copy.
        if (isTempTaxfileEnabled && file != null) {
            try {
                // The ".tax" suffix is stripped from the name and then added as the temp suffix,
                // so "steuer.tax" becomes something like "steuer123.tax" in the temp directory; a
                // name shorter than the three characters of a temp prefix is padded with '_'.
                File localFile = File.createTempFile(StringUtils.rightPad(file.getName().replace(".tax", ""), 3, '_'), ".tax");
                // The local copy is removed when the JVM exits; saveFile copies it back to the
                // source before that.
                localFile.deleteOnExit();

                FileUtils.copyFile(file, localFile);
                // Set only after the copy succeeds. If the copy fails nothing is opened, as when
                // the file cannot be read below, so no save copies over another source tax file.
                tmoSession.setSourceTaxFile(file);

                file = localFile;
            } catch (IOException e) {
                LOG.error("Cannot retrieve document store instance", e);
                DialogUtil.showErrorDialog(getShell(), "documents.action.error");
                finished = true;
                declarationOpen = false;
            }
        }


        tmoSession.setFile(file);

        // The first login attempt uses an empty password; only an InvalidAuthenticationException
        // asks the user for one.
        String password = ""; //$NON-NLS-1$
        // Repeats until login succeeds, the user cancels the password dialog, or some other error
        // ends it. A wrong password just asks again.
        while (!finished) {
            try {
                // The file version is only checked when opening an existing file; an import starts
                // from an empty model, so there is no file to check yet.
                if (importFrom == null && file != null) {
                    tmoSession.getTaxFile().setPassword(password);
                    checkFileVersionToOpen();
                }

                tmoSession.login(new CDAuthenticationData(password));

                // Checked again after login, this time against the model the session actually
                // loaded.
                if (!TaxFileConfig.getInstance().checkVersion(tmoSession.getDataModel())) {
                    throw new RuntimeException("DataModel version check failed.");
                }
                // The language is written into the model right after login so the opened
                // declaration follows the UI language and not the one it was saved with.
                writeLanguageToModel(tmoSession, getLanguage());
                finished = true;
                // With temp files enabled the history records the user's source path and never the
                // temp copy, so the recent-files menu still opens the real file. A new or
                // import-only declaration has no file and adds no entry.
                if(isTempTaxfileEnabled && file != null) {
                    fileHistory.addEntry(tmoSession.getSourceTaxFile());
                } else {
                    fileHistory.addEntry(file);
                }
                declarationOpen = true;
            } catch (InvalidAuthenticationException e) {
                TaxmeInputDialog dlg = new TaxmeInputDialog(
                    getShell(),
                    Messages.configurableTranslate("message.enterpassword"), //$NON-NLS-1$
                    Messages.configurableTranslate("label.password"), //$NON-NLS-1$
                    null,
                    null);
                // Any return code other than OK, including closing the dialog, aborts opening and
                // leaves no declaration open.
                if (dlg.open() == Window.OK) {
                    password = dlg.getValue();
                } else {
                    finished = true;
                    declarationOpen = false;
                }
            } catch (TaxFileCorruptedException tfre) {
                LOG.error("could not read file", tfre);
                DialogUtil.showErrorDialog("error.open.corrupt.file");
                finished = true;
                declarationOpen = false;
            } catch (Exception e) {
                LOG.error("could not read file", e);
                DialogUtil.showErrorDialog(e, "error.open.unbekannt");
                finished = true;
                declarationOpen = false;
            }
        }

        // The import runs only into a declaration that opened successfully, and it has its own
        // password loop starting again from the empty password.
        if (declarationOpen && importFrom != null) {
            password = "";
            boolean importFinished = false;
            while (!importFinished) {
                try {
                    // The stream is handed to doImport, which is responsible for closing it.
                    getImportUtil().doImport(
                        new BufferedInputStream(new FileInputStream(importFrom)),
                            tmoSession,
                            password,
                            false);
                    importFinished = true;
                } catch (InvalidAuthenticationException e) {
                    TaxmeInputDialog dlg = new TaxmeInputDialog(
                        getShell(),
                        Messages.configurableTranslate("message.enterpassword"), //$NON-NLS-1$
                        Messages.configurableTranslate("label.password"), //$NON-NLS-1$
                        null,
                        null);
                    if (dlg.open() == Window.OK) {
                        password = dlg.getValue();
                    } else {
                        // Cancelling the import password leaves the empty declaration open; only a
                        // failed import sets declarationOpen to false.
                        importFinished = true;
                    }
                } catch (Exception e) {
                    importFinished = true;
                    LOG.error("Error importing {}, {}", file, importFrom, e); //$NON-NLS-1$

                    // Showing the error in a dialog to user
                    DialogUtil.showErrorDialog(e, "error.import.unbekannt");
                    // The declaration was opened for this import, so a failed import leaves
                    // nothing open and the session file is cleared below.
                    declarationOpen = false;
                }
            }

        }

        if (declarationOpen) {
            // do not wait till all components are updated, just execute this action and make sure its executed after
            // the opening is finished
            if (ActionRegistry.getInstance().getAction("init") != null) {
                // The action is looked up at each call because it is optional; when no "init"
                // action is registered, opening skips it.
                ActionRegistry.getInstance().getAction("init").run();
            }
        } else {
            // After any failure the session no longer points at the file, so title and save
            // dialogs behave as if nothing were open.
            tmoSession.setFile(null);
        }
        setTitle();
        setStatusLine();
        // Navigation state is cleared so update below starts from the first form of the newly
        // opened declaration.
        dataModelKey = null;
        formAccessKey = null;
        wizardLinkDmk = null;
        // Expert mode can be switched off by the new file's model (see isExpertModeEnabled), in
        // which case the wizard is shown.
        if (mode == Mode.EXPERT && !isExpertModeEnabled()) {
            mode = Mode.WIZARD;
        }
        // Runs after success and failure alike so the UI always reflects the current open state.
        taxme.rebuild();
        taxme.undoRedoStateChanged(false, false);
        update(null, true);
        updateViewmodusInModel();
    }

    public void setTitle() {
        setTitle("taxme.cd.title"); //$NON-NLS-1$
    }

    public void setTitle(@NonNull String titleProperty, @Nullable Object... args) {
        String title = Messages.configurableTranslate(titleProperty, args);

        // Without an open declaration only the translated base title is shown.
        if (declarationOpen) {
            File file = tmoSession.getFile();
            if (file != null) {
                title = title + " - " + //$NON-NLS-1$
                    (isTempTaxfileEnabled ? tmoSession.getSourceTaxFile().getName() : file.getName());
            }
        }
        // Throws when the UI is not created yet, for example before startup has created Taxme.
        Objects.requireNonNull(getShell()).setText(title);
    }

    private void setStatusLine() {
        String status = ""; //$NON-NLS-1$

        Map<String, ModelItemDTO> model = tmoSession.getDataModel();
        if (model != null) {
            // The status line shows this item's value; the status stays empty while the item or
            // its value is missing.
            ModelItemDTO modelItem = model.get("Stammdaten.Dossiertraeger.NameDossiertraeger");
            if (modelItem != null) {
                Object value = modelItem.getValue();
                if (value != null) {
                    status = Messages.configurableTranslate("label.ready") +  //$NON-NLS-1$
                        " " +  //$NON-NLS-1$
                        value.toString();
                }
            }
        }
        getApp().setStatus(status);
    }

    /**
     * Schliesst das aktive Dokument.
     * @return Das bisherig geoeffnete File zwecks Uebergebe an implementierende Anwendung
     */
    public File closeFile() {
        // On cancel the still-open file is returned and the declaration stays open; reloadModel
        // detects this through isDeclarationOpen.
        if (!askForSave()) {
            return tmoSession.getFile();
        }

        File toReturn = tmoSession.getFile();
        // Logout comes before resetting the flag and the UI; the returned file lets a caller
        // reopen the same declaration.
        tmoSession.logout();
        declarationOpen = false;
        setTitle();
        setStatusLine();

        taxme.rebuild();
        return toReturn;
    }

    /**
     * Speichert das aktive Dokument.
     *
     * @return true, falls gespeichert wurde
     */
    public boolean saveFile() {
        boolean isSaved = false;
        // The focused field stores its value when it is left, so it is left before
        // the file is written.
        taxme.getCallBackShell().forceFocus();
        // A null session file means the declaration has never been saved, so the user has to
        // choose a path.
        if (tmoSession.getFile() == null) {
            // an "new" action was made before
            isSaved = saveFileAs();
        } else {
            try {
                tmoSession.save();
                // Only a save that went through counts; after a failure askForSave asks again.
                isSaved = true;
            } catch (Exception e1) {
                LOG.error("Error saving file", e1); //$NON-NLS-1$
                DialogUtil.showErrorDialog("error.save.unbekannt");
            }
        }

        if(isTempTaxfileEnabled && isSaved) {
            try {
                // With temp files the session writes to the local copy, which is then copied over
                // the user's source file; a failed copy is reported and counts as not saved.
                FileUtils.copyFile(tmoSession.getFile(), tmoSession.getSourceTaxFile());
            } catch (IOException e1) {
                LOG.error("Error copying local file back to original file", e1); //$NON-NLS-1$
                DialogUtil.showErrorDialog("error.save.unbekannt");
                isSaved = false;
            }
        }

        return isSaved;
    }

    /**
     * Speichert das aktive Dokument unter einem anderen Namen.
     */
    public boolean saveFileAs() {
        File newFile = showSaveDialog();
        if (newFile == null) {
            return false;
        }

        File oldFile = tmoSession.getFile();

        // Any answer other than "yes" cancels Save As without changes.
        if (newFile.exists()) {
            if (DialogUtil.showYesNoCancelDialog("warning.save.replace") != DialogUtil.YES) {
                return false;
            }
        }

        try {
            // The old file is copied to the new path first, presumably so that a session that only
            // writes changes finds the full earlier content there.
            if (oldFile != null && oldFile.exists()) {
                if (!oldFile.equals(newFile)) {
                    FileUtils.copyFile(oldFile, newFile);
                }
            }

            if(isTempTaxfileEnabled) {
                // The source becomes the chosen path even when saving later fails; the catch
                // clears only the session file.
                tmoSession.setSourceTaxFile(newFile);
                // no file yet: save to a temporary filename first
                if (tmoSession.getFile() == null) {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
                    // The declaration has never been saved, so it is saved once under a
                    // timestamped name in java.io.tmpdir, e.g. "temp20240101120000.tax", then
                    // moved to a deleteOnExit temp copy, and the timestamped file is deleted.
                    File initialFile = new File(System.getProperty("java.io.tmpdir") + File.separator + "temp" + sdf.format(Calendar.getInstance().getTime()) + ".tax");
                    tmoSession.setFile(initialFile);
                    tmoSession.save();

                    File localFile = File.createTempFile(StringUtils.rightPad(newFile.getName().replace(".tax", ""), 3, '_'), ".tax");
                    localFile.deleteOnExit();

                    FileUtils.copyFile(tmoSession.getFile(), localFile);
                    tmoSession.setFile(localFile);
                    FileUtils.deleteQuietly(initialFile);
                } else {
                    tmoSession.save();
                }
            } else {
                tmoSession.setFile(newFile);
                tmoSession.save();
            }

            if(isTempTaxfileEnabled) {
                try {
                    // In both temp-file paths the local working copy is copied to the chosen path,
                    // so the user's file always gets the saved state.
                    FileUtils.copyFile(tmoSession.getFile(), newFile);
                } catch (IOException e1) {
                    LOG.error("Error copying local file back to original file", e1); //$NON-NLS-1$
                    DialogUtil.showErrorDialog("error.save.unbekannt");
                }
            }

        } catch (Exception e1) {
            // After an error the session has no file, so the next save asks for a path again.
            tmoSession.setFile(null);
            LOG.error("Error saving fileAs", e1); //$NON-NLS-1$
            DialogUtil.showErrorDialog("error.save.unbekannt");
            return false;
        } finally {
            // Runs in finally, so the title and status are refreshed even on a failed save.
            setTitle();
            setStatusLine();
        }
        // Only a successful Save As adds the new path to the history.
        fileHistory.addEntry(newFile);
        return true;
    }

    private File showSaveDialog() {
        Shell shell;
        FileDialog dlg;
        if (TaxmeConfig.getBoolean("centerPopups")) {
            // With centered popups a temporary modal shell owns the dialog and is disposed after
            // it; otherwise the main shell is used and kept.
            shell = new Shell(Display.getCurrent(), SWT.APPLICATION_MODAL);
            dlg = DialogUtil.createCenteredFileDialog(shell, SWT.SAVE);
        } else {
            shell = getShell();
            dlg = new FileDialog(shell, SWT.SAVE);
        }
        dlg.setText(Messages.translate("menu.file")); //$NON-NLS-1$

        if (tmoSession.getFile() != null) {
            File oldFile = null;
            if(!isTempTaxfileEnabled) {
                oldFile = tmoSession.getFile();
            } else {
                // With temp files the dialog is set to the user's source file location, not the
                // temp directory.
                oldFile = tmoSession.getSourceTaxFile();
            }

            File parent = oldFile.getParentFile();
            if (parent != null) {
                dlg.setFilterPath(parent.getAbsolutePath());
            }
            dlg.setFileName(oldFile.getName());
        } else {
            // A never-saved declaration gets a file name derived from its model and the configured
            // save directory.
            dlg.setFileName(getFilename());
            dlg.setFilterPath(TaxmeConfig.getSaveDir().getAbsolutePath());
        }
        String ext = TaxFileConfig.getInstance().getFileNameExtension();
        dlg.setFilterExtensions(new String[] { '*' + ext });
        String fileName = dlg.open();
        if (TaxmeConfig.getBoolean("centerPopups")) {
            shell.dispose();
        }
        if (fileName == null) {
            return null;
        }
        // A name no longer than the extension cannot already end with it, so the extension is
        // added: "a" with ".tax" becomes "a.tax".
        if (fileName.length() <= ext.length()) {
            // expand filelname without the actual extension
            fileName += ext;
        }
        // A different-case extension is normalised: "Steuer.TAX" becomes "Steuer.tax"; any other
        // ending gets the extension added, e.g. "x.txt" becomes "x.txt.tax".
        if (!fileName.endsWith(ext)) {
            // case-insensitive make the extension lowercase
            int start = fileName.length() - ext.length();
            String s = fileName.substring(start);
            if (s.equalsIgnoreCase(ext)) {
                StringBuilder sb = new StringBuilder(fileName);
                sb.replace(start, start + ext.length(), ext);
                fileName = sb.toString();
            } else {
                fileName += ext;
            }
        }

        return new File(fileName);
    }

    private String getFilename() {
        return TaxFileConfig.getInstance().getFileName(tmoSession.getDataModel());
    }

    /**
     * Fragt den Anwender ob er abspeichern will.
     *
     * @return false wenn Änderungen, rückgängig (cancel) gemacht werden
     */
    public boolean askForSave() {
        // With nothing unsaved, callers may continue without asking.
        if (tmoSession.changesSaved()) {
            return true;
        }

        boolean saved = false;
        // The question is repeated as long as saving does not succeed; saveFile returns false when
        // Save As is cancelled.
        while (!saved) {
            int rc = DialogUtil.showYesNoCancelDialog("message.asksave");
            switch (rc) {
                case DialogUtil.YES:
                    // Ja
                    saved = saveFile();
                    break;
                case DialogUtil.NO:
                    // Nein
                    return true;
                // Abbrechen
                default:
                    return false;
            }
        }
        return true;
    }

    /**
     * Gibt die Applikations-Instanz zurück.
     *
     * @return APP
     */
    public Taxme getApp() {
        return taxme;
    }

    /**
     * Gibt die TMO-Instanz zurück.
     *
     * @return TMO
     */
    public DvbTaxCdSession getTmoCdSession() {
        return tmoSession;
    }

    /**
     * Gibt den key vom aktuell angezeigten Eintrag zurück
     *
     * @return key des Eintrages.
     */
    public String getDataModelKey() {
        return dataModelKey;
    }

    public void setDataModelKey(String newDmk) {
        // Selecting the same key again does nothing. A null key still updates, and then the
        // current dataModelKey is kept.
        if (dataModelKey != null && dataModelKey.equals(newDmk)) {
            return;
        }
        // Help is only refreshed when a concrete key is navigated to.
        update(newDmk, newDmk != null);
    }

    /**
     * Methode um den Wizard an einem bestimmten Punkt zu öffnen, zB. mit dummy Einträgen, die man sonst nicht erwischt.
     */
    public void openWizardLink(String newDmk) {
        // The key is set before the mode change so update navigates straight to it, and the
        // non-null wizardLinkDmk makes update fetch display info with autoEnable on.
        dataModelKey = newDmk;
        wizardLinkDmk = newDmk;
        // setMode only refreshes when the mode actually changes; when already in wizard mode the
        // new key takes effect with the next update.
        setMode(Mode.WIZARD);
    }

    public void setFormAccessKey(String newFormAccessKey) {
        if (formAccessKey != null && formAccessKey.equals(newFormAccessKey)) {
            return;
        }
        // The focused field stores its value when it is left, so it is left before
        // the form is disposed.
        taxme.getCallBackShell().forceFocus();
        this.formAccessKey = newFormAccessKey;
        // Cleared so that update fetches new display info for the new key.
        currentExpertDTO = null;
        update();
    }

    /**
     * Uses the given display info as is, without fetching it; refresh only redraws the parts.
     */
    public void setExpertDisplayInfo(ExpertDisplayInfoDTO currentExpertDTO, String fak) {
        this.currentExpertDTO = currentExpertDTO;
        formAccessKey = fak;
        refresh();
    }

    public String getFormAccessKey() {
        return formAccessKey;
    }

    public WizardDisplayInfoDTO getWizardDisplayInfoDTO() {
        if (currentWizardDTO == null) {
            currentWizardDTO = tmoSession.getWizardDisplayInfo();
        }
        return currentWizardDTO;
    }

    /**
     * @return true, falls anzuzeigende Form migrationsbedingte neue Nachrichten (z.B. Plausis) aufweist; sonst false.
     * Seiteneffekte: Reset wizardDisplayInfo, zeigt allenfalls die neue Nachrichten an
     */
    public boolean hasCurrentExpertFormNewMessages() {
        boolean result = false;

        // 1. Store the keys of the messages (if any) that have already been shown and collected on the current form
        // (for the time beeing just: (plausis) messages of content elements).
        Set<String> existingMessages = new HashSet<>();
        // Collects the message keys already shown, so only messages added by the reload count as
        // new.
        if (currentExpertDTO != null && currentExpertDTO.getMessages() !=null) {
            for (MessageItemDTO message : currentExpertDTO.getMessages()) {
                existingMessages.add(message.getKey());
            }
        }

        // 2. Force displayinfo of currently selected expert form to be reloaded.
        ExpertDisplayInfoDTO fiDTO = Objects.requireNonNull(getExpertDisplayInfoDTO(formAccessKey, 1));
        // Inspect the display form for any message that is not amongst the previously shown messages.
        if (fiDTO.getMessages() != null) {
            // Stops at the first message whose key is new; the order of the messages does not
            // matter.
            for (Iterator<MessageItemDTO> i = fiDTO.getMessages().iterator(); i.hasNext() && !result;) {
                result = !existingMessages.contains(i.next().getKey());
            }
        }

        if (result) {
            // The UI is rebuilt only when something new appeared, and update fetches the display
            // info again.
            update();
        }
        return result;
    }

    /**
     * @return true, falls anzuzeigende Form migrationsbedingte neue Nachrichten (z.B. Plausis) aufweist; sonst false.
     * Seiteneffekte: Reset wizardDisplayInfo, zeigt allenfalls die neue Nachrichten an
     */
    public boolean hasCurrentWizardFormNewMessages() {
        boolean result = false;

        // 1. Store the keys of the messages (if any) that have already been shown and collected on the current form
        // (for the time beeing just: (plausis) messages of content elements).
        Set<String> existingMessages = new HashSet<>();
        if (currentWizardDTO != null) {
            WizardDisplayInfoDTO.FormItemDTO formDTO = currentWizardDTO.getFormItemDTO();
            // Messages have to be collected onto the form before they can be read, both for the
            // cached form and for the newly loaded one.
            WizardDisplayInfoDTO.collectMessagesOnWizardDisplayForm(formDTO);

            for (MessageItemDTO msg : formDTO.getMessages()) {
                existingMessages.add(msg.getKey());
            }
        }

        // 2. Force displayinfo of currently selected form to be reloaded.
        WizardDisplayInfoDTO.FormItemDTO fiDTO = Objects.requireNonNull(getWizardDisplayInfoDTO(dataModelKey, false)).getFormItemDTO();
        // 3. Collect messages on display form
        WizardDisplayInfoDTO.collectMessagesOnWizardDisplayForm(fiDTO);

        // Inspect the  display form for any message that is not amongst the previously shown messages.
        for (Iterator<MessageItemDTO> i = fiDTO.getMessages().iterator(); i.hasNext() && !result;) {
            result = !existingMessages.contains(i.next().getKey());
        }

        if (result) {
            update();
        }
        return result;
    }

    public WizardDisplayInfoDTO getWizardDisplayInfoDTO(String key, boolean autoEnable) {
        if (tmoSession == null) {
            return null;
        }
        return tmoSession.getWizardDisplayInfo(key, autoEnable);
    }

    public void setLocale(Locale locale) {
        // Only the language is compared, so a change of country alone is ignored.
        if (locale.getLanguage().equals(currentLocale.getLanguage())) {
            return;
        }
        boolean answer = DialogUtil.showConfirmDialog("message.language.change"); //$NON-NLS-1$
        if (answer) {
            String language = locale.getLanguage();
            // Stored in the config first, since restart rebuilds the UI and setupLocale reads the
            // language from there.
            TaxmeConfig.setValue(LANGUAGE, language);
            // write to model
            writeLanguageToModel(getTmoCdSession(), language);
            currentLocale = new Locale(language, "CH"); //$NON-NLS-1$ //$NON-NLS-2$;
            // The new language is only applied to the UI after the restart.
            restart();
        }
    }

    public void setUseLargeFonts(boolean useLargeFonts) {
        if (useLargeFonts == GuiUtil.isUseLargeFonts()) {
            return;
        }
        // Reuses the language-change confirmation text because the restart it asks about is the
        // same.
        boolean answer = DialogUtil.showConfirmDialog("message.language.change"); //$NON-NLS-1$
        if (answer) {
            TaxmeConfig.setValue("fonts.large", useLargeFonts); //$NON-NLS-1$
            restart();
        }
    }

    /**
     * Closes the window and, unless the close was vetoed, lets the launcher start the application
     * again (used for changes of language and font size).
     */
    public void restart() {
        close();
        // Only a shell that is really gone triggers the restart; a close vetoed by the close
        // listener (e.g. a cancelled save question) keeps the app running.
        if (getShell() == null || getShell().isDisposed()) {
            taxme = null;
            TaxmeLauncher.setRestart(true);
        }
    }

    public boolean isUseLargeFonts() {
        return GuiUtil.isUseLargeFonts();
    }

    /**
     * Gibt die aktuelle Sprache für diese Applikation zurück.
     * @return Aktelle Sprache (Schweiz, Frankreich etc.)
     */
    public String getLanguage() {
        return currentLocale.getLanguage();
    }

    /**
     * Gibt die aktuelle Sprache für diese Applikation zurück.
     * @return Aktelle Sprache (Schweiz, Frankreich etc.)
     */
    public @NonNull Locale getLocale() {
        return currentLocale;
    }

    public ImageSource getImageSource() {
        if (tmoSession == null) {
            throw new IllegalStateException("May not get form image source because session is null");
        }
        return tmoSession.getImageSource();
    }

    public ImageSource getFormSource() {
        if (tmoSession == null) {
            throw new IllegalStateException("May not get form image source because session is null");
        }
        return tmoSession.getFormImageSource();
    }

    public ImageSource getIconSource() {
        if (iconSource == null) {
            iconSource = new FileImageSource(new File(TaxmeConfig.getIconDir()));
        }
        return iconSource;
    }

    public void createModelSnapshot() {
        getTmoCdSession().createModelSnapshot();
    }

    public void backtoModelSnapshot() {
        String newDMK = getTmoCdSession().backtoModelSnapshot();
        if (newDMK != null) {
            setDataModelKey(newDMK);
        }
    }

    public void update() {
        update(null, true);
    }

    public void update(boolean updateHelp) {
        update(null, updateHelp);
    }

    private void update(@Nullable String newDmk, boolean updateHelp) {
        if (mode == Mode.EXPERT) {
            // Expert mode navigates by formAccessKey only; a data model key here is a caller
            // error.
            assert newDmk == null;
            // Mode 1 fetches new display info; the server may adjust the form, so formAccessKey is
            // taken back from the result.
            currentExpertDTO = getExpertDisplayInfoDTO(formAccessKey, 1);
            currentWizardDTO = null;
            if (currentExpertDTO != null) {
                updateParts(updateHelp);
                formAccessKey = currentExpertDTO.getAccessKey();
            }
        } else {
            boolean navigationPerformed = false;

            if (newDmk != null) {
                try {
                    // The wizard link flag doubles as autoEnable, so a form reached through a link
                    // can be shown even when it would normally be disabled.
                    currentWizardDTO = getWizardDisplayInfoDTO(newDmk, isInWizardLink());
                    navigationPerformed = true;
                } catch (InvalidModelItemKeyException e) {
                    LOG.debug("Prevented navigation to form with unsuitable state.", e);
                }
            }

            if (!navigationPerformed) {
                currentWizardDTO = getWizardDisplayInfoDTO(dataModelKey, isInWizardLink());
            }
            currentExpertDTO = null;
            if (currentWizardDTO != null) {
                // Set from the returned form, so a null key passed in ends up with the form
                // actually shown.
                dataModelKey = currentWizardDTO.getThisKey();
                updateParts(updateHelp);
            }
        }
        // Runs even when no display info was found, so the menu actions always match the mode.
        taxme.setModeActionsState();
    }

    public void refresh() {
        refresh(false);
    }

    public void refresh(boolean updateHelp) {
        if (mode == Mode.EXPERT) {
            currentWizardDTO = null;
            if (currentExpertDTO != null) {
                updateParts(updateHelp);
            }
        } else {
            currentExpertDTO = null;
            if (currentWizardDTO != null) {
                updateParts(updateHelp);
            }
        }
    }

    private void updateParts(boolean updateHelp) {
        final TaxmeCompositeManager compositeManager = taxme.getCompositeManager();

        // Don't update parts if setup is not done yet.
        if (!compositeManager.isSetupDone()) {
            return;
        }

        String helpItem;
        Collection<MessageItemDTO> messages;

        if (mode == Mode.EXPERT) {
            // Expert messages are refreshed before being read; wizard messages are collected from
            // the form tree instead.
            currentExpertDTO.refreshMessages();
            messages = currentExpertDTO.getMessages();
            helpItem = currentExpertDTO.getName();
        } else {
            WizardDisplayInfoDTO.FormItemDTO formDTO = currentWizardDTO.getFormItemDTO();
            WizardDisplayInfoDTO.collectMessagesOnWizardDisplayForm(formDTO);
            messages = formDTO.getMessages();
            helpItem = formDTO.getName();
        }

        final MessagePart messagePart = compositeManager.getMessagePart();
        if (messagePart != null) {
            messagePart.setContent(messages);
        }

        final HelpPart helpPart = compositeManager.getHelpPart();
        if (helpPart != null && updateHelp) {
            helpPart.setContent(helpItem);
        }

        // Reset shortkeys nextfield.
        MessageControlMapper.getInstance().reset();


        // Update translation part.
        final TranslationPart translationPart = compositeManager.getTranslationPart();
        if (translationPart != null) {
            translationPart.setContent(TranslationManager.getInstance().getTranslationMap());
        }

        // The part that gets focus: debug in development mode, messages when there are any,
        // otherwise help.
        if (isDevelopmentMode()) {
            compositeManager.bringDebugPart();
        } else if (!messages.isEmpty()) {
            compositeManager.bringMessagePart();
        } else {
            compositeManager.bringHelpPart();
        }

        if (mode == Mode.EXPERT) {
            // The navigation and content parts have to match the current mode; a mismatch fails
            // with ClassCastException.
            final ExpertNavigationPart navPart =
                    (ExpertNavigationPart) Objects.requireNonNull(compositeManager.getNavigationPart());
            final ExpertContentPart contentPart =
                    (ExpertContentPart) Objects.requireNonNull(compositeManager.getContentPart());

            navPart.setContent(currentExpertDTO);
            contentPart.setContent(currentExpertDTO);
        } else {
            final WizardNavigationPart navPart =
                    (WizardNavigationPart) Objects.requireNonNull(compositeManager.getNavigationPart());
            final WizardContentPart contentPart =
                    (WizardContentPart) Objects.requireNonNull(compositeManager.getContentPart());

            final WizardDisplayInfoDTO.NavigationDTO navDTO = currentWizardDTO.getNavigationDTO();
            navPart.setContent(navDTO);
            contentPart.setContent(currentWizardDTO);
        }
    }

    public ExpertDisplayInfoDTO getExpertDisplayInfoDTO() {
        return currentExpertDTO;
    }

    public ExpertDisplayInfoDTO getExpertDisplayInfoDTO(String key, int mode) {
        if (tmoSession == null) {
            return null;
        }
        return tmoSession.getExpertDisplayInfo(key, currentLocale, mode);
    }

    private DvbTaxCdSession createSession() {
        ServiceLoader<DvbTaxCdSession> services = ServiceLoader.load(DvbTaxCdSession.class);
        // The first registered implementation is used; others are ignored.
        if (services.iterator().hasNext()) {
            DvbTaxCdSession session = services.iterator().next();
            LOG.info("Loaded Session class: " + session.getClass().getName());
            return session;
        }

        throw new IllegalStateException("Please provide an implementation in META-INF/services/" + DvbTaxCdSession.class.getSimpleName());
    }

    /**
     * Startet die APP ohne UI in einer Standalone/Headless-Version.
     */
    public void headlessStartup() {
        if (tmoSession == null) {
            tmoSession = createSession();
        }

        // write language to model
        writeLanguageToModel(tmoSession, currentLocale.getLanguage());
    }

    /**
     * write language to model
     *
     * @param tmoSession
     * @param lang
     */
    private static void writeLanguageToModel(DvbTaxCdSession tmoSession, String lang) {

        if (tmoSession == null) {
            return;
        }

        // Writing the language is optional; without a configured key the model is not touched.
        if (ApplicationConfig.getInstance().getDmkUserLocale() != null) {
            Map<String, ModelItemDTO> userValues = new HashMap<>();
            ModelItemDTO dtoUserLanguage = new ModelItemDTO(lang);
            // Marked as touched so the value counts as user input; updateSilent is used for the
            // write.
            dtoUserLanguage.setTouched();
            userValues.put(ApplicationConfig.getInstance().getDmkUserLocale(), dtoUserLanguage);
            tmoSession.updateSilent(userValues);
        }
    }

    public static void updateViewmodusInModel() {
        DvbTaxCdSession tmoSession = getInstance().getTmoCdSession();

        if (tmoSession == null) {
            return;
        }

        String viewModusDMK = ApplicationConfig.getInstance().getDmkViewmodus();
        // Without a configured key the view mode is not recorded.
        if (StringUtils.isBlank(viewModusDMK)) {
            return;
        }

        Mode viewModus = getInstance().getMode();

        Map<String, ModelItemDTO> userValues = new HashMap<>();
        // A null mode, e.g. before startup set one, throws here.
        ModelItemDTO dtoViewmodus = new ModelItemDTO(viewModus.name());
        dtoViewmodus.setTouched();
        userValues.put(viewModusDMK, dtoViewmodus);
        tmoSession.updateSilent(userValues);

        LOG.debug("current view modus is " + viewModus);
    }

    /**
     * Startet die APP mit UI.
     */
    public void startup(ProgressBar bar) {
        if (bar == null) {
            // Fails first, before any session or UI is created.
            throw new NullPointerException("Progress bar cannot be null");
        }

        bar.setMaximum(100);
        bar.setSelection(25);

        if (tmoSession == null) {
            tmoSession = createSession();
        }

        bar.setSelection(50);

        // Same detection as setupLocale, so a language removed from the config after construction
        // is detected again.
        String lang = TaxmeConfig.getString(LANGUAGE);
        if (lang == null) {
            lang = Locale.getDefault().getLanguage();
            if ("fr".equalsIgnoreCase(lang)) {
                lang = "fr";
            } else {
                lang = "de";
            }
            TaxmeConfig.setValue(LANGUAGE, lang);
        }

        writeLanguageToModel(tmoSession, lang);
        // An unknown or missing "view.mode" value falls back to the wizard.
        mode = Mode.forId(TaxmeConfig.getInt("view.mode"), Mode.WIZARD);


        GuiUtil.initializeFontRegistry();

        // The icon source is cleared so getIconSource builds it again from the icon directory;
        // this matters after a restart.
        imageSource = null;
        iconSource = null;

        readFileHistory();
        initMainHelp();

        bar.setSelection(75);

        taxme = Taxme.newInstance();
        taxme.setFileHistory(fileHistory);

        // Registered before create so undo/redo state changes reach the new window.
        tmoSession.addUndoRedoStateListener(taxme);
        // Non-blocking open lets startup finish the remaining setup after open and return.
        taxme.setBlockOnOpen(false);
        taxme.create();

        // Add Close Listener to shell
        final CloseListener cli =
                CloseListenerFactory.getCloseListenerProvider().createCloseListener(
                        fileHistory,
                        taxme,
                        getShell(),
                        tmoSession);
        Shell shell = Objects.requireNonNull(getShell());
        shell.addListener(SWT.Close, cli);

        // Add Listener to global Display
        shell.getDisplay().addListener(SWT.Close, cli);

        if (OsSupport.isLinuxOs()) {
            // do something for Linux Operation Systems that have other characteristics
            shell.getDisplay().getSystemImage(SWT.ICON_INFORMATION);
        }

        // A declaration that is still open, as after a restart, is shown again instead of
        // reopening the last file.
        if (declarationOpen) {
            update(null, true);
        } else {
            if (TaxmeConfig.getBoolean("lastfile.open")) {
                String lastFile = TaxmeConfig.getString("lastfile.path");
                if (lastFile != null) {
                    // Handle File as already opened
                    openFile(new File(lastFile), true);
                }
            }
        }

        setTitle();
        setStatusLine();

        bar.setSelection(100);
        taxme.open();
    }

    public FileHistory getFileHistory() {
        return fileHistory;
    }

    public void close() {
        Objects.requireNonNull(getShell()).close();
    }

    public Shell getShell() {
        if (taxme == null) {
            return null;
        }
        return taxme.getShell();
    }

    private void readFileHistory() {
        // Read from the highest index to 0, so the entry at index 0 is added last; maxSize itself
        // is included as well.
        for (int i = fileHistory.maxSize(); i >= 0; i--) {
            String path = TaxmeConfig.getString("file." + i + ".path");
            if (path != null) {
                fileHistory.addEntry(new File(path));
            }
        }
    }

    public LocalizationHelper getLocalizationHelper() {
        return LocalizationHelper.newInstance(currentLocale);
    }

    public EditableHelpMapping getShortHelpMapping() {
        return shortHelpMapping;
    }

    /**
     * Liefert den aktuellen Edition Mode (WIZARD vs EXPERT), nach welchem entschieden wird, welche
     * Ressourcen wie angezeigt werden sollen.
     *
     * @return Edition mode
     */
    public @NonNull Mode getMode() {
        return mode;
    }

    /**
     * Setzt den Edition Mode (WIZARD vs EXPERT) neu und führt eine Neuberechnung aller Daten aus.
     * Setzt allerdings nicht das Menu neu auf. Das muss der Aufrufer selbst tun.
     *
     * @param newMode Neuer Edition mode, nicht {@code null}
     */
    public void setMode(@NonNull Mode newMode) {
        // Explicit check despite @NonNull, because callers without the checker can still pass
        // null.
        if (newMode == null) {
            throw new NullPointerException("Edition mode cannot be null.");
        }
        if (newMode != this.mode) {
            // The focused field stores its value when it is left, so it is left before
            // the view is disposed.
            taxme.getCallBackShell().forceFocus();
            this.mode = newMode;
            // reset wizardlink
            if (this.mode == Mode.EXPERT) {
                // Expert mode has no wizard links, so the link state is dropped.
                wizardLinkDmk = null;
            }

            // Rebuilt before update, because updateParts casts the parts to the types for the new
            // mode.
            taxme.rebuild();

            // update expert/wizard dto and parts.
            update();
        }
    }

    /**
     * @return true, falls ein Declaration File offen ist, sonst false
     */
    public boolean isDeclarationOpen() {
        return declarationOpen;
    }

    /**
     * Reads the Main Help Information in.
     * <dl>
     * <dt>Precondition</dt>
     * <dd>The path to the main help information has to be set in TaxmeConfig.</dd>
     * <dt>Postcondition</dt>
     * <dd>The main help information will be accessible from now on.</dd>
     * </dl>
     */
    private void initMainHelp() {
        // parsing of generic help data
        if (TaxmeConfig.getMainhelpDir() != null) {
            // The path is simply joined, so the configured directory has to end with a separator.
            File model = new File(TaxmeConfig.getMainhelpDir() + "help.xml");
            if (!model.exists()) {
                LOG.error("MainHelp not found: " + model.getAbsolutePath());
                return;
            }

            HelpParser.parse(model);
        }
    }

    public boolean isInWizardLink() {
        return wizardLinkDmk != null;
    }

    public String getWizardLinkDmk() {
        return wizardLinkDmk;
    }

    /**
     * Gibt true zurück, wenn der Wizard-Modus deaktiviert ist, oder wenn der Expert-Modus
     * konfiguriert und im Modell der offenen Session eingeschaltet ist.
     *
     * @return true, if expert mode is enabled, else false
     */
    public boolean isExpertModeEnabled() {
        // When the wizard is switched off, expert mode is the only one and always enabled.
        if (!TaxmeConfig.isWizardModeEnabled()) {
            return true;
        }
        if (!TaxmeConfig.isExpertModeEnabled()) {
            return false;
        }
        DvbTaxSession dvbTaxSession = getTmoCdSession();
        if (dvbTaxSession == null) {
            return false;
        }
        ModelItemDTO mi = dvbTaxSession.getModelItem("Stammdaten.ExpertModeEnabled");
        // Only a Boolean model value counts; anything else, or no value, disables expert mode.
        if (mi != null && mi.getValue() != null && mi.getValue() instanceof Boolean) {
            return (Boolean) mi.getValue();
        }
        return false;
    }

    /**
     * Lädt das Model neu. Ein eventuell geöffnetes File wird neu geöffnet.
     */
    public void reloadModel() {
        try {
            // The flag stays set afterwards; nothing in this method resets it.
            setModelReload(true);
            File lastFile = null;
            String key = null;
            if (isDeclarationOpen()) {
                lastFile = closeFile();

                //Cancel Reload
                if (isDeclarationOpen()) {
                    // The user cancelled the save question, so the reload is stopped and the
                    // current session kept.
                    return;
                }
                // The key is taken after closeFile, which does not clear these fields, so the form
                // that was last shown can be selected again.
                if (mode == Mode.EXPERT) {
                    key = formAccessKey;
                } else {
                    key = dataModelKey;
                }
            }
            // A fresh session is loaded; the old one was already logged out by closeFile.
            tmoSession = createSession();
            // the window follows the undo and redo state of the new session, as after startup
            tmoSession.addUndoRedoStateListener(taxme);
            Messages.reload();

            if (lastFile != null) {
                openFile(lastFile, true);

                if (key != null) {
                    final String keyToSelect = key;
                    // Queued on the UI thread so the form is selected after the reopen and its
                    // updates have been processed.
                    Objects.requireNonNull(getShell()).getDisplay().asyncExec(new Runnable() {
                        @Override
                        public void run() {

                            // Wähle die zuletzt ausgewählte Form bzw. dmk wieder aus
                            if (mode == Mode.EXPERT) {
                                setFormAccessKey(keyToSelect);
                            } else {
                                setDataModelKey(keyToSelect);
                            }
                        }
                    });

                }
            }
        } catch (Exception | ServiceConfigurationError e) {
            // The service loader wraps a session that fails to build from a broken model source in
            // an Error.
            DialogUtil.showErrorDialog("error.model.reload");
            LOG.error("Error reloading model: ", e);
        }
    }

    public Map<DisplayItemUniqueID, GuiEditorEntry> getGuiEdits() {
        if (guiEdits == null) {
            guiEdits = new HashMap<>();
        }
        return guiEdits;
    }
    public void updateGuiXY(
            DisplayItemUniqueID id,
            String form,
            GuiEditorEntry.Type type,
            String key,
            String optionPosition,
            float x,
            float y,
            Point2D.Float originalSize) {

        GuiEditorEntry entry = getGuiEdits().get(id);
        // Positions are stored in millimetres, converted from the given x and y.
        Point2D.Float newPosition = new Point2D.Float( ExpertDisplayUtil.toMMFloat(x), ExpertDisplayUtil.toMMFloat(y) );

        if (entry == null) {

            // The first edit of an item keeps its original size next to the new position; later
            // edits change only the position.
            entry = new GuiEditorEntry(
                    newPosition,
                    originalSize,
                    form,
                    type,
                    key,
                    optionPosition);

            getGuiEdits().put(id, entry);
        } else {
            entry.setPosition(newPosition);
        }
    }

    public void updateGuiWidthHeight(
            DisplayItemUniqueID id,
            String form,
            GuiEditorEntry.Type type,
            String key,
            String optionPosition,
            Point2D.Float originalPosition,
            float width,
            float height) {

        // Sizes are stored in millimetres, as positions are.
        Point2D.Float newSize = new Point2D.Float( ExpertDisplayUtil.toMMFloat(width), ExpertDisplayUtil.toMMFloat(height) );
        GuiEditorEntry entry = getGuiEdits().get(id);
        if (entry == null) {

            // The first resize keeps the original position; later resizes change only the size.
            entry = new GuiEditorEntry(
                    originalPosition,
                    newSize,
                    form,
                    type,
                    key,
                    optionPosition
                    );
            getGuiEdits().put(id, entry);
        } else {
            entry.setSize(newSize);
        }
    }

    public void setDebugPart(DebugPart debugPart) {
        this.debugPart = debugPart;
    }

    public DebugPart getDebugPart() {
        return debugPart;
    }

    public static boolean isGuiEditEnabled() {
        // Boolean.getBoolean reads a JVM system property (-Dmodel.gui.edit.enabled=true), not the
        // Taxme configuration.
        return Boolean.getBoolean("model.gui.edit.enabled");
    }

    public static boolean isDevelopmentMode() {
        // Also a JVM system property; when set, updateParts always brings the debug part forward.
        return Boolean.getBoolean("development.mode");
    }

    public void setImportUtil(ImportUtil importUtil) {
        this.importUtil = importUtil;
    }

    public ImportUtil getImportUtil() {
        return importUtil;
    }

    public boolean isModelReload() {
        return modelReload;
    }

    public void setModelReload(boolean modelReload) {
        this.modelReload = modelReload;
    }

    public boolean isTempTaxfileEnabled() {
        return isTempTaxfileEnabled;
    }
}
