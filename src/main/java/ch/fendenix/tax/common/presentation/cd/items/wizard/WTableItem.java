/*
 * Wraps a wizard table DTO as an ITableItem, building WTableColumn and WTableRow wrappers from its
 * column definitions and rows while dropping any whose state is 11 or 12. Columns are built once
 * in the constructor; rows and the optional empty row are built by initRows, which applySorts runs
 * again after handing the DTO to TableSortHelper.sortTable so the wrappers follow the DTO's
 * current rows. Each row wrapper gets a reference back to this table.
 */
package ch.fendenix.tax.common.presentation.cd.items.wizard;

import ch.fendenix.tax.common.engine.wizarddisplay.DisplayItemUniqueID;
import ch.fendenix.tax.common.presentation.cd.TaxmeController;
import ch.fendenix.tax.common.presentation.cd.items.ITableItem;
import ch.fendenix.tax.common.presentation.cd.items.ITableRow;
import ch.fendenix.tax.common.presentation.cd.util.OsSupport;
import ch.fendenix.tax.common.presentation.common.util.TableSort;
import ch.fendenix.tax.common.presentation.common.util.TableSortHelper;
import ch.fendenix.tax.common.transfer.dto.WizardDisplayInfoDTO;
import ch.fendenix.tax.common.transfer.dto.convert.AbstractConverter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Implementation of a {@link ITableItem} for wizard items
 */
public class WTableItem extends AWizardItem implements ITableItem {

	private final WizardDisplayInfoDTO.TableItemDTO item;
	private final List<WTableColumn> coldefs;
	/**
	 * Replaced by a new list on every initRows call, so a list obtained from getRows before
	 * applySorts keeps the old rows and order.
	 */
	private List<WTableRow> rows;
	/**
	 * Stays null unless the DTO supplies an empty row.
	 */
	private ITableRow emptyRow = null;

	public WTableItem(WizardDisplayInfoDTO.TableItemDTO item) {
		this.item = item;
		this.coldefs = new ArrayList<>();

		// States 11 and 12 are skipped and any other is kept: column states 0, 11 and 5 give two
		// columns.
		for (WizardDisplayInfoDTO.ColDefItemDTO element : item.getColdefs()) {
			if (12 != element.getState()
				&& 11 != element.getState()
			) {
				this.coldefs.add(new WTableColumn(element));
			}
		}
		initRows();
	}

	private void initRows() {
		rows = new ArrayList<>();
		// A null row list yields an empty table rather than an exception.
		if (item.getRows() != null) {
			for (WizardDisplayInfoDTO.RowItemDTO element : item.getRows()) {
				if (12 != element.getState()
					&& 11 != element.getState()
				) {
					rows.add(new WTableRow(element, false, this));
				}
			}
		}
		if (item.getEmptyRow() != null) {
			// The true flag marks this wrapper as the empty row; regular rows above get false.
			this.emptyRow = new WTableRow(item.getEmptyRow(), true, this);
		}
	}

	@Override
	public int getColspan() {
		return item.getColspan();
	}

	@Override
	public int getRowspan() {
		return item.getRowspan();
	}

	@Override
	public @Nullable String getTitleKey() {
		return item.getHeader();
	}

	@Override
	public String getAlign() {
		return item.getAlign();
	}

	@Override
	public boolean isEditable() {
		return item.isEditable();
	}

	@Override
	public @NonNull DisplayItemUniqueID getUID() {
		return item.getUniqueItemIdentifier();
	}

	@Override
	public List<WTableColumn> getColdefs() {
		return coldefs;
	}

	@Override
	public List<WTableRow> getRows() {
		return this.rows;
	}

	@Override
	public ITableRow getEmptyRow() {
		return emptyRow;
	}

	@Override
	public boolean isFirstColumnStatus() {
		return true;
	}

	@Override
	public int getRowHeight() {
		return OsSupport.isMacOs() ? 22 : 0;
	}

	@Override
	public boolean isVariableHeight() {
		return true;
	}

	@Override
	public boolean isHeaderVisible() {
		return true;
	}

	@Override
	public boolean isVisible() {
		// Only state 11 hides the table; state 12 keeps it visible, although rows and columns in
		// state 12 are dropped.
		return item.getState() != 11;
	}

	public WizardDisplayInfoDTO.TableItemDTO getItem() {
		return item;
	}

	@Override
	public boolean isEnhanced() {
		return false;
	}

	@Override
	public String getTableDmk() {
		return item.getDataModelKey();
	}

	@Override
	public void applySorts(Map<String, TableSort> tableSorts) {
		// Needs the controller singleton with an open session, since the converter context takes
		// its localization helper and session data model, keyed by this table's data model key.
		TaxmeController ctrl = TaxmeController.getInstance();
		AbstractConverter.ConverterContext ctx = new AbstractConverter.ConverterContext(
			ctrl.getLocalizationHelper(),
			ctrl.getTmoCdSession().getDataModel(),
			this.getTableDmk()
		);
		TableSortHelper.sortTable(item, ctx, tableSorts);
		initRows();
	}

	@Override
	public boolean isReadOnly() {
		return item.isReadOnly();
	}

	@Override
	public @Nullable List<WizardDisplayInfoDTO.LabelAddOnDTO> getLabelAddOns() {
		return item.getLabelAddOns();
	}

	@Override
	public boolean getOnlyShowVisualizeButton() {
		return item.getOnlyShowVisualizeButton();
	}

}
