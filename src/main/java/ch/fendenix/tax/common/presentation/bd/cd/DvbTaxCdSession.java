/*
 * Declares what a session offers on top of DvbTaxSession: undo and redo, tracking and saving the
 * tax file and its source file, autosave, model snapshots and returning to them, silent model
 * updates, password change and image sources.
 */
package ch.fendenix.tax.common.presentation.bd.cd;

import ch.fendenix.tax.common.presentation.bd.DvbTaxSession;
import ch.fendenix.tax.common.presentation.common.util.ImageSource;
import ch.fendenix.tax.common.presentation.common.util.TaxFile;
import ch.fendenix.tax.common.transfer.dto.ModelItemDTO;
import ch.fendenix.tax.common.transfer.dto.WizardDisplayInfoDTO;
import ch.fendenix.tax.common.transfer.failure.InvalidAuthenticationException;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.Nullable;

public interface DvbTaxCdSession extends DvbTaxSession {

	public String undo();

	public String redo();

	public @Nullable TaxFile getTaxFile();

	public void setFile(@Nullable File file);

	public @Nullable File getFile();

	public void setSourceTaxFile(File sourceTaxFile);

	public File getSourceTaxFile();

	/**
	 * save is declared to throw IOException, so callers must handle a failed write.
	 */
	public void save() throws IOException;

	public boolean changesSaved();

	public @Nullable WizardDisplayInfoDTO getWizardDisplayInfo();

	public void createModelSnapshot();

	public String backtoModelSnapshot();

	public void updateSilent(Map<String, ModelItemDTO> dataModel);

	/**
	 * Listeners use the UndoRedoSnapshot callback type, which reports whether undo and redo are
	 * currently possible.
	 */
	public void addUndoRedoStateListener(UndoRedoSnapshot.UndoRedoStateListener listener);

	public void removeUndoRedoStateListener(UndoRedoSnapshot.UndoRedoStateListener listener);

	public void changePassword(String oldPassword, String newPassword) throws InvalidAuthenticationException;

	public void autosave(File file);

	public ImageSource getFormImageSource();

	public ImageSource getImageSource();
}
