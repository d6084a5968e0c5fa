package ch.fendenix.tax.common.presentation.cd.items;

import ch.fendenix.tax.common.presentation.common.util.TableSort;
import ch.fendenix.tax.common.transfer.dto.WizardDisplayInfoDTO;

import java.util.List;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Table item whose column definitions and rows may include invisible columns, so callers must
 * filter by view style.
 */
public interface ITableItem extends IItem {

    @Nullable String getTitleKey();

    /**
     * Alignment is given as a string rather than an SWT constant.
     */
    String getAlign();

    boolean isVisible();

    boolean isEditable();

    boolean isReadOnly();

    boolean isFirstColumnStatus();

    boolean isHeaderVisible();

    boolean isVariableHeight();

    /**
     * Fixed row height, used together with isVariableHeight.
     */
    int getRowHeight();

    /**
     * Liefert maximal gefüllter zeile... (expert liefert nur nicht-null)
     * ACHTUNG: Kann auch column's mit viewStyle = INVISIBLE haben!
     */
    List<? extends ITableColumn> getColdefs();

    /**
     * Liefert maximal gefüllte zellen... (expert liefert nur nicht-null)
     * ACHTUNG: Kann auch column's mit viewStyle = INVISIBLE haben!
     */
    List<? extends ITableRow> getRows();

    /**
     * Liefert die 'leere' Zeile,
     * es soll den neuen Zeile gezeigt werden koennen.
     * Falls wegen readonly die Zeile nicht editierbar ist,
     * muss sie nicht existieren ... align kann auf NULL gesetzt werden
     */
    ITableRow getEmptyRow();

    /**
     * Nur bei dmk gibt es "normale" table und enhanced table
     * (auch genannt xrtable)
     */
    boolean isEnhanced();

    String getTableDmk();

    /**
     * It is assumed that the sorts contain either all or none of colID's,
     * ie. it's not permitted to only set few sorts for few columns.
     */
    void applySorts(Map<String, TableSort> sorts);

    /**
     * @return Label buttons in table header, all to be shown in a single column, vertically stacked from top to bottom
     */
    @Nullable List<WizardDisplayInfoDTO.LabelAddOnDTO> getLabelAddOns();

    /**
     * When true, only the visualize button is meant to be shown for this table.
     */
    boolean getOnlyShowVisualizeButton();
}
