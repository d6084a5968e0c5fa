/*
 * Builds or refreshes the SWT controls for one wizard section: a composite with a grid of columns,
 * an optional title, column headers and rows of cells. The composite is looked up by the section's
 * unique identifier and reused when it already exists, so repeated calls update controls instead
 * of creating new ones. The column widths from the column definitions are summed over each
 * header's or cell's colspan, and the total is passed to the shared per-type builders, which the
 * Director runs against the section's composite. init must be called before createControl, because
 * createControl reads the DTO stored there.
 */
package ch.fendenix.tax.common.presentation.cd.builders.wizard;

import ch.fendenix.tax.common.engine.wizarddisplay.DisplayItemUniqueID;
import ch.fendenix.tax.common.presentation.cd.Messages;
import ch.fendenix.tax.common.presentation.cd.TaxmeController;
import ch.fendenix.tax.common.presentation.cd.builders.ControlPanelHolder;
import ch.fendenix.tax.common.presentation.cd.builders.Director;
import ch.fendenix.tax.common.presentation.cd.builders.IControlBuilder;
import ch.fendenix.tax.common.presentation.cd.builders.common.AControlBuilder;
import ch.fendenix.tax.common.presentation.cd.util.ControlReuseUtil;
import ch.fendenix.tax.common.presentation.cd.util.GuiUtil;
import ch.fendenix.tax.common.presentation.cd.widgets.BorderedLabel;
import ch.fendenix.tax.common.presentation.cd.widgets.BorderedLabelStyledText;
import ch.fendenix.tax.common.transfer.dto.WizardDisplayInfoDTO;
import ch.fendenix.tax.common.transfer.dto.convert.AbstractConverter;
import ch.fendenix.tax.common.transfer.util.WizardLabelAddOnHelper;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WSectionBuilder extends AControlBuilder {

	private static final Logger LOG = LoggerFactory.getLogger(WSectionBuilder.class);

	/**
	 * These builders are static, so every WSectionBuilder shares one instance of each;
	 * buildControl and the create methods re-initialise each builder with init right before
	 * running it.
	 */
	private static final Director director = new Director();

	private static final WSectionHeaderBuilder sectionHeaderBuilder = new WSectionHeaderBuilder();

	private static final WSeparatorBuilder separatorBuilder = new WSeparatorBuilder();

	private static final WLabelBuilder labelBuilder = new WLabelBuilder();

	private static final WButtonBuilder buttonBuilder = new WButtonBuilder();

	private static final WValueBuilder valueBuilder = new WValueBuilder();

	private static final WTableBuilder tableBuilder = new WTableBuilder();

	private BorderedLabelStyledText label;

	private WizardDisplayInfoDTO.SectionItemDTO sectionItemDTO;

	private ControlPanelHolder sectionHolder;

	private ControlReuseUtil.CompositeAndControlReuseUtil sectionCRU;

	/**
	 * Width hint per grid column, with Integer.MAX_VALUE meaning no fixed width; it is filled by
	 * createColDefs and read when header and cell widths are summed.
	 */
	private int[] columns;

	/**
	 * Clears all state left over from the previous section, so one builder instance can be reused
	 * for several sections.
	 */
	public void init(WizardDisplayInfoDTO.SectionItemDTO sectionDTO) {
		sectionItemDTO = sectionDTO;
		label = null;
		sectionHolder = null;
		sectionCRU = null;
		columns = null;
	}

	@Override
	public Control getControl() {
		return label;
	}

	@Override
	public void createControl() {
		// A section in state 12 is skipped entirely: no composite is created, reused or laid out.
		if (sectionItemDTO.getState() == 12) {
			return;
		}
		// The composite must exist before start() is called on its reuse util, and before any
		// header, column or row is added to it.
		createSectionCRU();
		// init util
		sectionCRU.getControlReuseUtil().start();

		if (sectionItemDTO.getHeader() != null) {
			createHeader();
		}
		// Column definitions are set up before headers and rows, because both compute their widths
		// from the columns array filled here.
		createColDefs();
		if (sectionItemDTO.getHeaders() != null && !sectionItemDTO.getHeaders().isEmpty()) {
			createHeaders();
		}
		List<WizardDisplayInfoDTO.RowItemDTO> listRows = sectionItemDTO.getRows();
		if (listRows != null) {
			for (WizardDisplayInfoDTO.RowItemDTO rowItemDTO : listRows) {
				// Rows in state 12 are skipped, in the same way as whole sections in that state.
				if (12 != rowItemDTO.getState()) {
					// getGridRow adds exactly one entry per cell, so index i of gridRow is the
					// width of cell i; an entry is null when the cell spans a column with no fixed
					// width.
					List<Integer> gridRow = getGridRow(columns, rowItemDTO.getCols());
					List<? extends WizardDisplayInfoDTO.AbstractItemDTO> cols = rowItemDTO.getCols();
					if (cols != null) {
						for (int i = 0; i < cols.size(); i++) {
							WizardDisplayInfoDTO.AbstractItemDTO element = cols.get(i);
							Integer size = gridRow.get(i);
							createElement(element, size);
						}
					}
				}
			}
		}
		sectionCRU.getControlReuseUtil().end();

		// Lays the composite out again so that new or changed children are given their positions.
		sectionCRU.getComposite().layout();
	}

	/**
	 * Either finds the section composite registered under the section's unique identifier or
	 * creates and registers a new one. A new composite fills the width horizontally, gets a white
	 * background and receives a separator as its first child. sectionHolder is rebuilt in both
	 * branches so that child builders always target this composite and its own reuse util.
	 */
	private void createSectionCRU() {
		sectionCRU = controlReuseUtil.getCompositeAndControlReuseUtil(sectionItemDTO.getUniqueItemIdentifier());
		if (sectionCRU == null) {
			sectionCRU = controlReuseUtil.addComposite(sectionItemDTO.getUniqueItemIdentifier(),
					new Composite(parent, SWT.NULL), new ControlReuseUtil());
			GridData gdSection = new GridData(GridData.FILL_HORIZONTAL);
			sectionCRU.getComposite().setLayoutData(gdSection);
			sectionCRU.getComposite().setBackground(GuiUtil.getColorRegistry().get(GuiUtil.COLOR_WHITE));
			// will be reused if it has to be created again
			sectionHolder = new ControlPanelHolder(sectionCRU.getComposite(), sectionCRU.getControlReuseUtil());
			separatorBuilder.init();
			buildControl(separatorBuilder);
		} else {
			// will be reused if it has to be created again
			sectionHolder = new ControlPanelHolder(sectionCRU.getComposite(), sectionCRU.getControlReuseUtil());
		}
	}

	private void createColDefs() {
		columns = getGridArray(sectionItemDTO.getColdefs());

		// The section grid has one column per definition, and the columns are not forced to equal
		// width.
		GridLayout layoutSection = new GridLayout(columns.length, false);
		layoutSection.horizontalSpacing = 2;
		layoutSection.verticalSpacing = 2;
		layoutSection.marginWidth = 0;
		sectionCRU.getComposite().setLayout(layoutSection);

		// hidden cols to define width of managed rows (GridData does not
		// work due to hidden inherited colspanned cells)
		for (int i = 0; i < columns.length; i++) {
			// The ids "SectionCol.0", "SectionCol.1" and so on stay the same across calls, so the
			// hidden width labels are found and reused instead of being duplicated.
			DisplayItemUniqueID id = new DisplayItemUniqueID(WSectionBuilder.class.getSimpleName(), "SectionCol." + i);
			Label label = (Label) sectionCRU.getControlReuseUtil().getControl(id);
			if (label == null) {
				label = new Label(sectionCRU.getComposite(), SWT.WRAP);
				label.setBackground(GuiUtil.getColorRegistry().get(GuiUtil.COLOR_WHITE));
				sectionCRU.getControlReuseUtil().addControl(id, label);
			}
			GridData gd = new GridData();
			// A column with a defined width gets it as widthHint; an undefined column grabs the
			// horizontal space left over.
			if (columns[i] != Integer.MAX_VALUE) {
				gd.widthHint = columns[i];
			} else {
				// Use gd.grabExcessHorizontalSpace instead of gd.widthHint
				gd.grabExcessHorizontalSpace = true;
			}
			label.setLayoutData(gd);
		}
	}

	/**
	 * Creates or updates the label that titles the whole section. It spans getCntCols() columns
	 * and is registered under the section identifier with ".header" appended.
	 */
	private void createHeader() {
		if (sectionItemDTO.getHeader() == null) {
			return;
		}

		DisplayItemUniqueID id = sectionItemDTO.getUniqueItemIdentifier().appendLocal(".header");
		BorderedLabel label = (BorderedLabel) controlReuseUtil.getControl(id);

		if (label == null) {
			int colspan = sectionItemDTO.getCntCols();
			label = new BorderedLabel(sectionCRU.getComposite(), 2, 1, colspan, null, SWT.WRAP);
			controlReuseUtil.addControl(id, label);
			label.setForeground(GuiUtil.getColorRegistry().get(GuiUtil.COLOR_SECTION_HEADER_FOREGROUND));
			label.setFont(GuiUtil.getFontRegistry().get("font.header.table"));
		}
		final TaxmeController ctrl = TaxmeController.getInstance();
		final AbstractConverter.ConverterContext ctx =
			new AbstractConverter.ConverterContext(ctrl.getLocalizationHelper(), ctrl.getTmoCdSession().getDataModel(), null);
		// Header add-ons are resolved against the current data model into replacement arguments
		// for the translated header text.
		final Object[] args = WizardLabelAddOnHelper.getReplacements(sectionItemDTO.getHeaderAddOns(), ctx);

		label.setText(Messages.configurableTranslate(sectionItemDTO.getHeader(), label.getNestedLabel(), args));
		// The untranslated header key is stored as the label's data.
		label.setData(sectionItemDTO.getHeader());
		// State 11 selects the transparent header background; every other state uses the normal
		// header background.
		final boolean isVisible = sectionItemDTO.getState() != 11;
		final Color background =
			isVisible ? GuiUtil.getColorRegistry().get(GuiUtil.COLOR_SECTION_HEADER_BACKGROUND)
				: GuiUtil.getColorRegistry().get(GuiUtil.COLOR_SECTION_HEADER_BACKGROUND_TRANSPARENT);
		label.setBackground(background);
	}

	private void createHeaders() {
		List<WizardDisplayInfoDTO.HeaderItemDTO> listHeaders = sectionItemDTO.getHeaders();
		// The headers list is non-empty here, because createControl calls this method only in that
		// case.
		List<Integer> gridHeaders = getGridHeader(columns, listHeaders);
		for (int i = 0; i < listHeaders.size(); i++) {
			WizardDisplayInfoDTO.HeaderItemDTO header = listHeaders.get(i);
			Integer width = gridHeaders.get(i);
			sectionHeaderBuilder.init(header, width);
			buildControl(sectionHeaderBuilder);
		}
	}

	/**
	 * Dispatches a cell to the shared builder for its DTO type. Buttons get no width. A type not
	 * listed here is only logged, and no control is created for it.
	 */
	private void createElement(WizardDisplayInfoDTO.AbstractItemDTO element, Integer width) {
		if (element instanceof WizardDisplayInfoDTO.LabelItemDTO) {
			WizardDisplayInfoDTO.LabelItemDTO labelItemDTO = (WizardDisplayInfoDTO.LabelItemDTO) element;
			labelBuilder.init(labelItemDTO, width);
			buildControl(labelBuilder);
		} else if (element instanceof WizardDisplayInfoDTO.ItemItemDTO) {
			WizardDisplayInfoDTO.ItemItemDTO itemItemDTO = (WizardDisplayInfoDTO.ItemItemDTO) element;
			valueBuilder.init(itemItemDTO, width);
			buildControl(valueBuilder);
		} else if (element instanceof WizardDisplayInfoDTO.ButtonDTO) {
			WizardDisplayInfoDTO.ButtonDTO buttonDTO = (WizardDisplayInfoDTO.ButtonDTO) element;
			buttonBuilder.init(buttonDTO);
			buildControl(buttonBuilder);
		} else if (element instanceof WizardDisplayInfoDTO.TableItemDTO) {
			WizardDisplayInfoDTO.TableItemDTO tableItemDTO = (WizardDisplayInfoDTO.TableItemDTO) element;
			tableBuilder.init(tableItemDTO, width);
			buildControl(tableBuilder);
		} else {
			LOG.warn("unsupported displayitem: " + element.getClass());
		}
	}

	/**
	 * Converts the column definitions to pixel widths. For example, widths "100" and "50" followed
	 * by an undefined one give {100, 50, MAX_VALUE}. A width that is not a decimal integer makes
	 * parseInt throw NumberFormatException.
	 */
	private int[] getGridArray(List<WizardDisplayInfoDTO.ColDefItemDTO> coldefs) {
		if (coldefs == null) {
			// max width for one and only column; undefined column
			// definitions
			return new int[] { Integer.MAX_VALUE };
		}

		int[] grid = new int[coldefs.size()];
		for (int i = 0; i < coldefs.size(); i++) {
			WizardDisplayInfoDTO.ColDefItemDTO coldef = coldefs.get(i);
			if (!coldef.isWidthUndefined()) {
				grid[i] = Integer.parseInt(coldef.getWidth());
			} else {
				// max width for column width undefined
				grid[i] = Integer.MAX_VALUE;
			}

		}
		return grid;
	}

	/**
	 * Defines grid width of headers by lengthening defined coldefs or marking
	 * an undefined coldef as unrestricted (null if for example a
	 * header spans an undefined coldef)
	 */
	private List<Integer> getGridHeader(int[] grid, List<WizardDisplayInfoDTO.HeaderItemDTO> headers) {
		List<Integer> gridHeader = new ArrayList<>();

		// iGrid moves across the grid as headers consume their colspans, so the headers are laid
		// out left to right one after another.
		int iGrid = 0;
		for (WizardDisplayInfoDTO.HeaderItemDTO headerItemDTO : headers) {
			int length = 0;

			// Example with grid {100, 50, MAX}: a header with colspan 2 sums 100 + 50 = 150, then
			// a header with colspan 1 hits MAX and gets null. A colspan below 1 adds 0 and does
			// not advance iGrid.
			if (headerItemDTO.getColspan() >= 1) {
				for (int i = 0; i < headerItemDTO.getColspan(); i++, iGrid++) {
					// Once MAX_VALUE has been reached, the length stays MAX_VALUE for the rest of
					// the span, and the sum never adds to MAX_VALUE itself.
					if (length != Integer.MAX_VALUE && grid[iGrid] != Integer.MAX_VALUE) {
						length += grid[iGrid];
					} else {
						length = Integer.MAX_VALUE;
					}
				}
			}
			gridHeader.add(length == Integer.MAX_VALUE ? null : length);
		}
		return gridHeader;
	}

	/**
	 * Defines grid width of row cells by lengthening defined coldefs or marking
	 * an undefined coldef as unrestricted (null if for example a
	 * cell spans an undefined coldef)
	 */
	private List<Integer> getGridRow(int[] grid, List<? extends WizardDisplayInfoDTO.AbstractItemDTO> cols) {
		List<Integer> gridRow = new ArrayList<>();

		int iGrid = 0;
		// A null cols list yields an empty result, which matches createControl skipping rows whose
		// cols are null.
		for (int iRow = 0; cols != null && iRow < cols.size(); iRow++) {
			WizardDisplayInfoDTO.AbstractItemDTO element = cols.get(iRow);

			int length = 0;
			if (element instanceof WizardDisplayInfoDTO.RowContent) {
				WizardDisplayInfoDTO.RowContent rowContent = (WizardDisplayInfoDTO.RowContent) element;
				if (rowContent.getColspan() >= 1) {
					for (int i = 0; i < rowContent.getColspan(); i++, iGrid++) {
						if (length != Integer.MAX_VALUE && grid[iGrid] != Integer.MAX_VALUE) {
							length += grid[iGrid];
						} else {
							length = Integer.MAX_VALUE;
						}
					}
				}
			} else {
				// A cell that is not RowContent has no colspan; it still gets an entry of 0 and
				// does not advance iGrid, which keeps the list aligned with cols.
				LOG.warn("unsupported displayitem: " + element.getClass());
			}
			gridRow.add(length == Integer.MAX_VALUE ? null : length);
		}
		return gridRow;
	}

	/**
	 * Runs a child builder through the shared Director with sectionHolder as its parent, so
	 * createSectionCRU must have set sectionHolder before this is called.
	 */
	private void buildControl(IControlBuilder builder) {
		director.init(builder, sectionHolder);
		director.createControl();
	}

}
