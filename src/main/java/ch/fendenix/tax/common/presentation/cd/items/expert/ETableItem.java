/*
 * Builds the view model of an expert table from its TableDTO. The constructor wraps each input
 * column in an ETableColumn, or wraps a single synthesized full-width column when the table is
 * enhanced, and then initRows splits the input rows into the regular row list and one empty row.
 * applySorts has the DTO sorted and rebuilds the rows from it. Bounds, row height and header
 * visibility depend on the enhanced flag and on the operating system.
 */
package ch.fendenix.tax.common.presentation.cd.items.expert;

import ch.fendenix.tax.common.engine.wizarddisplay.DisplayItemUniqueID;
import ch.fendenix.tax.common.presentation.cd.TaxmeController;
import ch.fendenix.tax.common.presentation.cd.items.ITableItem;
import ch.fendenix.tax.common.presentation.cd.items.ITableRow;
import ch.fendenix.tax.common.presentation.cd.util.OsSupport;
import ch.fendenix.tax.common.presentation.common.util.TableSort;
import ch.fendenix.tax.common.presentation.common.util.TableSortHelper;
import ch.fendenix.tax.common.transfer.dto.ExpertDisplayInfoDTO;
import ch.fendenix.tax.common.transfer.dto.WizardDisplayInfoDTO;
import ch.fendenix.tax.common.transfer.dto.convert.AbstractConverter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.eclipse.swt.graphics.Rectangle;

@SuppressWarnings("checkstyle:designforextension")
public class ETableItem extends AExpertItem<ExpertDisplayInfoDTO.TableDTO, ExpertDisplayInfoDTO.TableDTO.CellDTO>
	implements ITableItem {

	/**
	 * Backing DTO; applySorts hands it to TableSortHelper and then rebuilds the row wrappers from
	 * it.
	 */
	private final ExpertDisplayInfoDTO.TableDTO table;

	/**
	 * Built once in the constructor; applySorts does not rebuild it.
	 */
	private final List<ETableColumn> coldefs;

	/**
	 * Replaced by a new list on each initRows call, so a list obtained earlier from getRows does
	 * not reflect a later sort.
	 */
	private List<ETableRow> rows;

	/**
	 * Holds the input row flagged as empty; it stays null when the DTO has no such row.
	 */
	private ETableRow emptyRow = null;

	/**
	 * Columns passed to every ETableRow; for enhanced tables this becomes the single synthesized
	 * column, so rows and coldefs agree.
	 */
	private List<ExpertDisplayInfoDTO.TableDTO.ColumnDTO> allCols;

	public ETableItem(ExpertDisplayInfoDTO.TableDTO table, float zoom) {
		super(table, zoom);
		this.table = table;
		List<ExpertDisplayInfoDTO.TableDTO.ColumnDTO> inputCols = table.getInputColumns();
		allCols = table.getAllColumns();

		// enhanced tables are rendered with a single column spanning the whole table width
		if (table.isEnhanced()) {
			// The synthesized column spans the table's full width, takes its read-only flag, title
			// font and background from the table, and gets the table UID with ".dummycolumn"
			// appended as its own id.
			ExpertDisplayInfoDTO.TableDTO.ColumnDTO dummy = new ExpertDisplayInfoDTO.TableDTO.ColumnDTO("", 0,
				table.getWidth(), 0,
				table.isReadonly(), table.getTitleFont(), table.getBgColor(), null, null, false,
				null, 0, true, null, false, false, table.getUniqueItemIdentifier().appendLocal(".dummycolumn"),
				null, table.getTitleFont());

			inputCols = Collections.singletonList(dummy);
			allCols = inputCols;
		}

		coldefs = new ArrayList<>();
		for (ExpertDisplayInfoDTO.TableDTO.ColumnDTO element : inputCols) {
			coldefs.add(new ETableColumn(element, zoom));
		}

		initRows();
	}

	private void initRows() {
		rows = new ArrayList<>();
		if (table.getInputRows() != null) {
			for (ExpertDisplayInfoDTO.TableDTO.RowDTO element : table.getInputRows()) {
				// The empty row is kept out of rows and served separately through getEmptyRow; if
				// several rows are flagged, the last one wins.
				if (element.isEmptyRow()) {
					emptyRow = new ETableRow(element, allCols, getZoom(), this);
				} else {
					rows.add(new ETableRow(element, allCols, getZoom(), this));
				}
			}
		}
	}

	@Override
	@Nullable
	public String getTitleKey() {
		return null;
	}

	@Override
	public String getAlign() {
		return "left";
	}

	@Override
	public boolean isEditable() {
		return table.isEditable();
	}

	@Override
	@NonNull
	public DisplayItemUniqueID getUID() {
		return table.getUniqueItemIdentifier();
	}

	@Override
	public List<ETableColumn> getColdefs() {
		return coldefs;
	}

	@Override
	public List<ETableRow> getRows() {
		return rows;
	}

	@Override
	public ITableRow getEmptyRow() {
		return emptyRow;
	}

	@Override
	@Nullable
	public Rectangle getBounds() {
		// Widens the base bounds by 22 pixels on each side: for x=100 and width=300 the result is
		// x=78 and width=344. The base bounds are assumed non-null.
		Rectangle bounds = super.getBounds();
		assert bounds != null;
		bounds.x -= 22;
		bounds.width += 44;
		return bounds;
	}

	@Override
	public boolean isFirstColumnStatus() {
		return false;
	}

	@Override
	public int getRowHeight() {
		// Enhanced tables scale the DTO row height by zoom and round it, for example 20 * 1.5 =
		// 30.
		if (table.isEnhanced()) {
			return Math.round(table.getRowHeight() * getZoom());
		}

		// Non-enhanced tables use fixed heights on the two macOS variants and return 0 on every
		// other platform.
		if (OsSupport.isMacOsPpc()) {
			return 23;
		}
		if (OsSupport.isMacOsIntel()) {
			return 24;
		}
		return 0;
	}

	@Override
	public boolean isVariableHeight() {
		return false;
	}

	@Override
	public boolean isHeaderVisible() {
		// Enhanced tables never show a header, whatever the DTO says.
		if (table.isEnhanced()) {
			return false;
		}

		return table.isHeaderVisible();
	}

	@Override
	public boolean isMoveToForeground() {
		return true;
	}

	@Override
	public boolean isVisible() {
		return true;
	}

	public ExpertDisplayInfoDTO.TableDTO getItem() {
		return table;
	}

	@Override
	public boolean isEnhanced() {
		return table.isEnhanced();
	}

	@Override
	public String getTableDmk() {
		return table.getDataModelKey();
	}

	@Override
	public void applySorts(Map<String, TableSort> tableSorts) {
		// Sorting needs a converter context built from the controller's localization helper, the
		// session data model and this table's data model key.
		TaxmeController ctrl = TaxmeController.getInstance();
		AbstractConverter.ConverterContext ctx = new AbstractConverter.ConverterContext(
			ctrl.getLocalizationHelper(),
			ctrl.getTmoCdSession().getDataModel(), getTableDmk());

		TableSortHelper.sortTable(table, ctx, tableSorts);
		// Rows are rebuilt after sorting so the ETableRow wrappers follow the new DTO order.
		initRows();
	}

	@Override
	public boolean isReadOnly() {
		return table.isReadonly();
	}

	@Override
	@Nullable
	public List<WizardDisplayInfoDTO.LabelAddOnDTO> getLabelAddOns() {
		return null;
	}

	@Override
	public boolean getOnlyShowVisualizeButton() {
		// expert tables get the full button area, not the visualize button alone
		return false;
	}
}
