/*
 * Validates pending input on wizard and expert screens and sends the results to the session held
 * by TaxmeController, as a map from data model key to ModelItemDTO. Each public execute overload
 * either collects unvalidated items or validates one typed value, then builds that map. It calls
 * update or expertUpdate with the third argument false, and repeats the call with true only when
 * the returned DTO carries delete warnings and the user confirms them in DeleteWarningDialog. The
 * validateItem, doSuccess and doFailure overloads write each outcome back onto the DTO. Wizard
 * items are changed in place, while expert items and cells get a newly installed ModelItemDTO.
 */
package ch.fendenix.tax.common.presentation.cd.action;

import ch.fendenix.tax.common.presentation.cd.TaxmeController;
import ch.fendenix.tax.common.presentation.cd.dialog.DeleteWarningDialog;
import ch.fendenix.tax.common.transfer.dto.ExpertDisplayInfoDTO;
import ch.fendenix.tax.common.transfer.dto.ExpertDisplayInfoDTO.TableDTO.ColumnDTO;
import ch.fendenix.tax.common.transfer.dto.ExpertDisplayInfoDTO.TableDTO.RowDTO;
import ch.fendenix.tax.common.transfer.dto.MessageItemDTO;
import ch.fendenix.tax.common.transfer.dto.ModelItemDTO;
import ch.fendenix.tax.common.transfer.dto.WizardDisplayInfoDTO;
import ch.fendenix.tax.common.transfer.dto.WizardDisplayInfoDTO.DataModelItem;
import ch.fendenix.tax.common.transfer.dto.WizardDisplayInfoDTO.ItemItemDTO;
import ch.fendenix.tax.common.transfer.dto.convert.AbstractConverter.ConvertException;
import ch.fendenix.tax.common.transfer.dto.convert.AbstractConverter.ConverterContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ValidateAction extends Action {
    private static final Logger LOG = LoggerFactory.getLogger(ValidateAction.class);

    /**
     * Validates every editable expert value that has no value yet or has state 3, and sends them
     * together keyed by the form access key. Unlike expertUpdate(Map), the display info returned
     * here is not passed to setExpertDisplayInfo.
     */
    public void execute(ExpertDisplayInfoDTO formItemDTO) {
	final Map<String, ModelItemDTO> changes = validateRecursiveExpert(formItemDTO.getItems());
	String dmk = TaxmeController.getInstance().getFormAccessKey();
	// The first call passes false as the third argument. The identical call inside the dialog
	// branch repeats it with true.
	ExpertDisplayInfoDTO di = TaxmeController.getInstance().getTmoCdSession().expertUpdate(changes, true, false, dmk,
		TaxmeController.getInstance().getLocale(), true);
	// Stays null when the session returns no DTO, so the dialog is skipped.
	Collection<MessageItemDTO> deleteWarnings = null;
	if (di != null) {
	    deleteWarnings = di.getDeleteWarnings();
	}

	if (deleteWarnings != null && !deleteWarnings.isEmpty()) {
	    DeleteWarningDialog dialog = new DeleteWarningDialog(Display.getCurrent().getActiveShell(), deleteWarnings);
	    dialog.open();
	    int returnCode = dialog.getReturnCode();
	    // Cancelling or closing the dialog leaves the first, unconfirmed update as the only one
	    // sent.
	    if (returnCode == Window.OK) {
		TaxmeController.getInstance().getTmoCdSession().expertUpdate(changes, true, true, dmk,
			TaxmeController.getInstance().getLocale(), true);
	    }
	}
    }

    @SuppressWarnings("unchecked")
    private Map<String, ModelItemDTO> validateRecursiveExpert(List<? extends ExpertDisplayInfoDTO.ItemDTO> childList) {
	if (childList == null) {
	    return null;
	}

	ModelItemDTO modelItem;

	Map<String, ModelItemDTO> result = new HashMap<>();
	for (Object itemDTO : childList) {
	    if (itemDTO instanceof ExpertDisplayInfoDTO.ValueItemDTO) {
		ExpertDisplayInfoDTO.ValueItemDTO iDTO = (ExpertDisplayInfoDTO.ValueItemDTO) itemDTO;
		modelItem = iDTO.getModelItem();
		if (!iDTO.isReadonly()) {

		    // An item that already carries a value is included only when its state is 3.
		    if (modelItem != null && (modelItem.getValue() == null || modelItem.getState() == 3)) {
			if (modelItem.getValue() == null) {
			    // Validating the empty string gives a value-less item a result: without a
			    // converter and with a type other than 3, doSuccess installs a touched model item
			    // whose value is null.
			    this.validateItem("", iDTO, true);
			    // As for table cells, the map receives the model item that doSuccess or
			    // doFailure installs.
			    modelItem = iDTO.getModelItem();
			}
			// After a failure, or for a state-3 item that was not revalidated, the model item may
			// still be untouched, so it is marked here before being sent.
			if (!modelItem.isTouched()) {
			    modelItem.setTouched();
			}
			result.put(iDTO.getDataModelKey(), modelItem);
		    }
		}
	    } else if (itemDTO instanceof ExpertDisplayInfoDTO.TableDTO) {
		ExpertDisplayInfoDTO.TableDTO table = (ExpertDisplayInfoDTO.TableDTO) itemDTO;

		for (ExpertDisplayInfoDTO.TableDTO.RowDTO row : table.getPrintRows()) {
		    // Counts every entry of the row, cell or not, so that it stays aligned with
		    // getAllColumns().
		    int colIndex = 0;
		    for (Object item : row.getValues()) {
			if (item instanceof ExpertDisplayInfoDTO.TableDTO.CellDTO) {
			    ExpertDisplayInfoDTO.TableDTO.CellDTO cell = (ExpertDisplayInfoDTO.TableDTO.CellDTO) item;
			    if (cell instanceof ExpertDisplayInfoDTO.TableDTO.ValueCellDTO) {
				ExpertDisplayInfoDTO.TableDTO.ValueCellDTO value = (ExpertDisplayInfoDTO.TableDTO.ValueCellDTO) cell;
				modelItem = value.getModelItem();
				if (modelItem != null && (modelItem.getValue() == null
					|| modelItem.getState() == 3)) {
				    // The column supplies the converter and type that validateItem uses for this
				    // cell.
				    ExpertDisplayInfoDTO.TableDTO.ColumnDTO col = table.getAllColumns().get(colIndex);
				    if (modelItem.getValue() == null) {
					this.validateItem("", value, col, true);
				    }
				    if (!modelItem.isTouched()) {
					modelItem.setTouched();
				    }
				    // As in the plain item branch, the model item is read again after
				    // validation, so the map holds the replacement created by doSuccess or
				    // doFailure.
				    result.put(value.getDataModelKey(), value.getModelItem());
				}
			    }
			} else if (item instanceof ExpertDisplayInfoDTO.ValueItemDTO) {
			    // The recursive call gets a non-null list, so it never returns null and putAll
			    // cannot receive null.
			    result.putAll(this.validateRecursiveExpert(Collections.singletonList((ExpertDisplayInfoDTO.ValueItemDTO) item)));
			}
			// Example: for row values [ValueItemDTO, ValueCellDTO], the cell reads column 1, not
			// column 0.
			colIndex++;
		    }
		}
	    }
	}

	return result;
    }

    /**
     * Sammelt alle nicht validierten Felder auf, composed einen Update auf dem DataModel und reloaded die Daten.
     * Allfällige Delete-Warnings werden angezeigt und im Wiederholungsfall bestätigt.
     *
     * @param formItemDTO Root
     */
    public void execute(WizardDisplayInfoDTO.FormItemDTO formItemDTO) {
	// validateRecursive returns null only for a form without children, which has nothing to validate.
	List<DataModelItem> items = this.validateRecursive(formItemDTO.getChildren());
	// Without collected items nothing is sent and no dialog appears.
	if (items != null && !items.isEmpty()) {

	    final Map<String, ModelItemDTO> changes = new HashMap<>();
	    for (DataModelItem itemDTO : items) {
		// Copies each item's current value, which validateRecursive may just have set, into a
		// fresh touched model item.
		ModelItemDTO newValue = new ModelItemDTO(itemDTO.getValue());
		newValue.setTouched();
		changes.put(itemDTO.getDataModelKey(), newValue);
	    }
	    // The wizard path keys the update by the data model key, not by the form access key used
	    // on expert screens.
	    String dmk = TaxmeController.getInstance().getDataModelKey();
	    WizardDisplayInfoDTO wizardDisplayDTO = TaxmeController.getInstance().getTmoCdSession().update(changes, true, false, dmk);
	    Collection<MessageItemDTO> deleteWarnings = null;
	    if (wizardDisplayDTO != null) {
		deleteWarnings = wizardDisplayDTO.getDeleteWarnings();
	    }

	    if (deleteWarnings != null && !deleteWarnings.isEmpty()) {
		DeleteWarningDialog dialog = new DeleteWarningDialog(Display.getCurrent().getActiveShell(), deleteWarnings);
		dialog.open();
		int returnCode = dialog.getReturnCode();
		if (returnCode == Window.OK) {
		    TaxmeController.getInstance().getTmoCdSession().update(changes, true, true, dmk);
		}
	    }
	}
    }

    /**
     * Flattens tables, sections and rows into one list of data model items. ItemItemDTOs are
     * included when they have no value or have state 3, and FileDetailsItemDTOs are always
     * included. Other DataModelItems are logged and left out, and any other element is ignored.
     */
    private List<DataModelItem> validateRecursive(List<? extends WizardDisplayInfoDTO.AbstractItemDTO> childList) {
	if (childList == null) {
	    return null;
	}

	DataModelItem dataModelItem;
	List<DataModelItem> result = new ArrayList<>();
	for (Object element : childList) {
	    if (element instanceof DataModelItem) {
		dataModelItem = (DataModelItem) element;
		if (dataModelItem instanceof WizardDisplayInfoDTO.ItemItemDTO) {
		    WizardDisplayInfoDTO.ItemItemDTO iDTO = (WizardDisplayInfoDTO.ItemItemDTO) dataModelItem;
		    if ((iDTO.getValue() == null || iDTO.getState() == 3)) {
			if (iDTO.getValue() == null) {
			    // The result is ignored: a failed item is still added. doFailure has then stored
			    // the trimmed input "" as its value.
			    this.validateItem("", iDTO, true);
			}
			result.add(iDTO);
		    }
		} else if (dataModelItem instanceof WizardDisplayInfoDTO.FileDetailsItemDTO) {
		    WizardDisplayInfoDTO.FileDetailsItemDTO fileDetailsItemDTO = (WizardDisplayInfoDTO.FileDetailsItemDTO) dataModelItem;
		    result.add(fileDetailsItemDTO);
		} else {
		    LOG.error("unsupported: {}", dataModelItem.getClass().getName());
		}
	    } else if (element instanceof WizardDisplayInfoDTO.TableItemDTO) {
		List<DataModelItem> l = this.validateRecursive(((WizardDisplayInfoDTO.TableItemDTO) element).getRows());
		if (l != null) {
		    result.addAll(l);
		}
	    } else if (element instanceof WizardDisplayInfoDTO.SectionItemDTO) {
		List<DataModelItem> l = this.validateRecursive(((WizardDisplayInfoDTO.SectionItemDTO) element).getRows());
		if (l != null) {
		    result.addAll(l);
		}
	    } else if (element instanceof WizardDisplayInfoDTO.RowItemDTO) {
		List<DataModelItem> l = this.validateRecursive(((WizardDisplayInfoDTO.RowItemDTO) element).getCols());
		if (l != null) {
		    result.addAll(l);
		}
	    }
	}

	return result;
    }

    /**
     * Überprüft die Eingabe in itemDTO, composed einen Update auf dem DataModel und reloaded die Daten. Allfällige
     * Delete-Warnings werden angezeigt und im Wiederholungsfall bestätigt.
     */
    public void execute(String value, ItemItemDTO itemDTO) {
	// On failure doFailure has already set the message and state on the DTO, so refresh only
	// redraws it.
	if (this.validateItem(value, itemDTO, true)) {
	    this.executeWithoutScreenUpdate(itemDTO);
	    TaxmeController.getInstance().update(false);
	} else {
	    TaxmeController.getInstance().refresh();
	}
    }

    /**
     * Sends the single item's value as a touched change and handles delete warnings like the other
     * wizard update. The screen refresh is left to the caller.
     */
    private void executeWithoutScreenUpdate(ItemItemDTO itemDTO) {
	ModelItemDTO newValue = new ModelItemDTO(itemDTO.getValue());
	newValue.setTouched();
	final Map<String, ModelItemDTO> changes = new HashMap<>();
	changes.put(itemDTO.getDataModelKey(), newValue);
	String dmk = TaxmeController.getInstance().getDataModelKey();
	WizardDisplayInfoDTO wizardDisplayDTO = TaxmeController.getInstance().getTmoCdSession().update(changes, true, false, dmk);
	Collection<MessageItemDTO> deleteWarnings = null;
	if (wizardDisplayDTO != null) {
	    deleteWarnings = wizardDisplayDTO.getDeleteWarnings();
	}

	if (deleteWarnings != null && !deleteWarnings.isEmpty()) {
	    DeleteWarningDialog dialog = new DeleteWarningDialog(Display.getCurrent().getActiveShell(), deleteWarnings);
	    dialog.open();
	    int returnCode = dialog.getReturnCode();
	    if (returnCode == Window.OK) {
		TaxmeController.getInstance().getTmoCdSession().update(changes, true, true, dmk);
	    }
	}
    }

    /**
     * Trims the input and converts it with the item's renderer/input validator when one exists. A
     * ConvertException becomes a message of type 4, which doFailure turns into state 4. Without a
     * converter, type 100 is checked against getMaxlength, and any type other than 3 or 100
     * returns false without touching the DTO unless the input is empty.
     */
    private boolean validateItem(String value, ItemItemDTO itemDTO, boolean preValidation) {
	if (value != null) {
	    value = value.trim();
	}
	if (itemDTO.getRendererAndInputValidator() != null) {
	    try {
		TaxmeController ctrl = TaxmeController.getInstance();
		ConverterContext ctx = new ConverterContext(ctrl.getLocalizationHelper(), ctrl.getTmoCdSession().getDataModel(),
			itemDTO.getDataModelKey());
		Object result = itemDTO.getRendererAndInputValidator().getObject(value, itemDTO.getOptionItems(), ctx);
		return this.doSuccess(itemDTO, result, preValidation);
	    } catch (ConvertException e) {
		MessageItemDTO message = new MessageItemDTO(e.getMessage(), e.getMaxLength(), 4);
		return this.doFailure(itemDTO, message, value);
	    }
	}
	int type = itemDTO.getType();
	if (value != null) {
	    value = value.trim();
	}
	// For type 3 an empty value does not count as success. It goes on to the type checks and ends
	// in false.
	if (type != 3) {
	    if ((value == null) || value.isEmpty()) {
		return this.doSuccess(itemDTO, null, preValidation);
	    }
	}
	if (type == 100) {
	    // Example: with maxlength 5, "abcdef" has length 6 and fails with "error.format.text".
	    // "abcde" passes.
	    if (value != null && value.length() > itemDTO.getMaxlength()) {
		MessageItemDTO message = new MessageItemDTO("error.format.text", itemDTO.getMaxlength(), 4);
		return this.doFailure(itemDTO, message, value);
	    }
	    return this.doSuccess(itemDTO, value, preValidation);
	}
	return false;
    }

    private boolean doSuccess(ItemItemDTO itemDTO, Object value, boolean preValidation) {
	// Every caller in this class passes true, so the converted value is always written back.
	if (preValidation) {
	    itemDTO.setValue(value);
	}
	return true;
    }

    /**
     * Clears earlier messages so that only this one is shown. It sets state 4 for a message of
     * type 4 and state 2 otherwise. It stores the raw trimmed input as the value so the field
     * shows what was typed.
     */
    private boolean doFailure(ItemItemDTO itemDTO, MessageItemDTO message, String value) {
	if (itemDTO.getMessages() != null) {
	    itemDTO.getMessages().clear();
	}
	itemDTO.addMessage(message);
	if (message.getType() == 4) {
	    itemDTO.setState(4);
	} else {
	    itemDTO.setState(2);
	}
	itemDTO.setValue(value);
	return false;
    }

    public void execute(String value, ExpertDisplayInfoDTO.ValueItemDTO itemDTO) {
	if (this.validateItem(value, itemDTO, true)) {
	    // doSuccess has replaced the model item, so its value is the converted result.
	    // expertUpdate wraps it again in a touched ModelItemDTO.
	    this.expertUpdate(itemDTO.getDataModelKey(), itemDTO.getModelItem().getValue());
	} else {
	    TaxmeController.getInstance().refresh();
	}
    }

    public void execute(String value, final ExpertDisplayInfoDTO.TableDTO.ValueCellDTO cellDTO,
	    final RowDTO row, final ColumnDTO columnDTO) {
	Object oldVal = cellDTO.getModelItem() == null ? null: cellDTO.getModelItem().getValue();
	// Leaving an empty row with its value unchanged sends nothing.
	if (row.isEmptyRow() && value.equals(oldVal)) {
	    // unchanged value in an empty row: nothing to update
	    return;
	}
	if (this.validateItem(value, cellDTO, columnDTO, true)) {
	    Map<String, ModelItemDTO> changes = new HashMap<>();
	    //check if we have a empty row
	    if (row.isEmptyRow()) {
		// For an empty row, the other cells that hold a value not yet touched are marked touched
		// and sent in the same update as the edited cell.
		for (Object elem : row.getValues()) {
		    if (elem instanceof ExpertDisplayInfoDTO.TableDTO.ValueCellDTO) {
			ExpertDisplayInfoDTO.TableDTO.ValueCellDTO cell = (ExpertDisplayInfoDTO.TableDTO.ValueCellDTO) elem;
			if (cell != cellDTO) {
			    ModelItemDTO mi = cell.getModelItem();
			    if (mi != null && !mi.isTouched() && mi.getValue() != null) {
				mi.setTouched();
				changes.put(cell.getDataModelKey(), mi);
			    }
			}
		    }
		}
	    }
	    // This is the model item installed by doSuccess, which is already touched.
	    changes.put(cellDTO.getDataModelKey(), cellDTO.getModelItem());
	    this.expertUpdate(changes);
	} else {
	    TaxmeController.getInstance().refresh();
	}
    }

    /**
     * Wraps one value in a touched model item and sends it like any other change map.
     */
    private void expertUpdate(String dmk, Object newValue) {
	ModelItemDTO mi = new ModelItemDTO(newValue);
	mi.setTouched();
	Map<String, ModelItemDTO> changes = new HashMap<>();
	changes.put(dmk, mi);
	this.expertUpdate(changes);
    }

    private void expertUpdate(Map<String, ModelItemDTO> changes) {
	TaxmeController ctrl = TaxmeController.getInstance();
	String fak = ctrl.getFormAccessKey();
	// Passes false as the last argument, where execute(ExpertDisplayInfoDTO) passes true.
	ExpertDisplayInfoDTO edi = ctrl.getTmoCdSession().expertUpdate(changes, true, false, fak, ctrl.getLocale(), false);
	if (edi != null) {
	    Collection<MessageItemDTO> deleteWarnings = edi.getDeleteWarnings();
	    if (deleteWarnings != null && !deleteWarnings.isEmpty()) {
		DeleteWarningDialog dialog =
			new DeleteWarningDialog(ctrl.getShell(), deleteWarnings);
		dialog.open();
		int returnCode = dialog.getReturnCode();
		if (returnCode == Window.OK) {
		    edi = TaxmeController.getInstance().getTmoCdSession().expertUpdate(changes, true, true, fak, ctrl.getLocale(), false);
		}
		else {
		    // On cancel, the display info is fetched again from the controller instead of using
		    // the result of the unconfirmed update.
		    edi = ctrl.getExpertDisplayInfoDTO(fak, 1);
		}
	    }
	}
	// Runs in every case, even when the session returned null.
	ctrl.setExpertDisplayInfo(edi, fak);
    }

    /**
     * Behaves like the wizard variant except that type 100 has no length limit. Results go into a
     * new model item instead of being set on the DTO.
     */
    private boolean validateItem(String value, ExpertDisplayInfoDTO.ValueItemDTO itemDTO, boolean preValidation) {
	if (value != null) {
	    value = value.trim();
	}
	if (itemDTO.getRendererAndInputValidator() != null) {
	    try {
		TaxmeController ctrl = TaxmeController.getInstance();
		ConverterContext ctx = new ConverterContext(ctrl.getLocalizationHelper(), ctrl.getTmoCdSession().getDataModel(),
			itemDTO.getDataModelKey());
		Object result = itemDTO.getRendererAndInputValidator().getObject(value, itemDTO.getOptionItems(), ctx);
		return this.doSuccess(itemDTO, result, preValidation);
	    } catch (ConvertException e) {
		MessageItemDTO message = new MessageItemDTO(e.getMessage(), e.getMaxLength(), 4);
		return this.doFailure(itemDTO, message, value);
	    }
	}
	int type = itemDTO.getType();
	if (value != null) {
	    value = value.trim();
	}
	if (type != 3) {
	    if ((value == null) || value.isEmpty()) {
		return this.doSuccess(itemDTO, null, preValidation);
	    }
	}
	if (type == 100) {
	    return this.doSuccess(itemDTO, value, preValidation);
	}
	return false;
    }

    /**
     * The column supplies the converter and the type, and the cell supplies the option items and
     * the data model key.
     */
    private boolean validateItem(String value, ExpertDisplayInfoDTO.TableDTO.ValueCellDTO cellDTO,
	    ColumnDTO columnDTO, boolean preValidation) {
	if (value != null) {
	    value = value.trim();
	}
	if (columnDTO.getRendererAndInputValidator() != null) {
	    try {
		TaxmeController ctrl = TaxmeController.getInstance();
		ConverterContext ctx = new ConverterContext(ctrl.getLocalizationHelper(), ctrl.getTmoCdSession().getDataModel(),
			cellDTO.getDataModelKey());
		Object result = columnDTO.getRendererAndInputValidator().getObject(value, cellDTO.getOptionItems(), ctx);
		return this.doSuccess(cellDTO, result, preValidation);
	    } catch (ConvertException e) {
		MessageItemDTO message = new MessageItemDTO(e.getMessage(), e.getMaxLength(), 4);
		return this.doFailure(cellDTO, message, value);
	    }
	}
	int type = columnDTO.getType();
	if (value != null) {
	    value = value.trim();
	}
	if (type != 3) {
	    if ((value == null) || value.isEmpty()) {
		return this.doSuccess(cellDTO, null, preValidation);
	    }
	}
	if (type == 100) {
	    return this.doSuccess(cellDTO, value, preValidation);
	}
	return false;
    }

    private boolean doSuccess(ExpertDisplayInfoDTO.ValueItemDTO itemDTO, Object value, boolean preValidation) {
	// A new model item replaces the old one, so a reference kept by a caller no longer reflects
	// the result. This is why validateRecursiveExpert reads getModelItem again.
	ModelItemDTO newModelItem = new ModelItemDTO(value);
	newModelItem.setTouched();
	if (preValidation) {
	    itemDTO.setModelItem(newModelItem);
	}
	return true;
    }

    private boolean doSuccess(ExpertDisplayInfoDTO.TableDTO.ValueCellDTO cellDTO, Object value, boolean preValidation) {
	ModelItemDTO newModelItem = new ModelItemDTO(value);
	newModelItem.setTouched();
	if (preValidation) {
	    cellDTO.setModelItem(newModelItem);
	}
	return true;
    }

    /**
     * Installs a model item that carries the raw input, the derived state and this single message.
     * When a model item already exists, its clone is used instead of the constructor.
     */
    private boolean doFailure(ExpertDisplayInfoDTO.ValueItemDTO valueDTO, MessageItemDTO message, String value) {
	List<MessageItemDTO> messages = new ArrayList<>();
	messages.add(message);
	int state = message.getType() == 4
		? 4 : 2;
	if (valueDTO.getModelItem() == null) {
	    valueDTO.setModelItem(new ModelItemDTO(value, state, messages));
	} else {
	    valueDTO.setModelItem(valueDTO.getModelItem().clone(value, state, messages));
	}
	return false;
    }

    private boolean doFailure(final ExpertDisplayInfoDTO.TableDTO.ValueCellDTO cellDTO,
	    MessageItemDTO message, String value) {
	// Mirrors the item variant for a table cell, with the same state rule: 4 for a message of type
	// 4, otherwise 2.
	List<MessageItemDTO> messages = new ArrayList<>();
	messages.add(message);
	int state = message.getType() == 4
		? 4 : 2;
	if (cellDTO.getModelItem() == null) {
	    cellDTO.setModelItem(new ModelItemDTO(value, state, messages));
	} else {
	    cellDTO.setModelItem(cellDTO.getModelItem().clone(value, state, messages));
	}
	return false;
    }
}
