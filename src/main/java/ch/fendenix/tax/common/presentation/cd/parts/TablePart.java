/*
 * Shows one table item as an SWT table, either read-only through a JFace TableViewer or editable
 * with a control in each cell attached by a TableEditor. init is the entry point and may run many
 * times on the same part. Each run sits between controlReuseUtil.start() and end(), and widgets,
 * controls and editors are looked up by unique IDs, so earlier ones are reused rather than
 * rebuilt. Column widths are worked out from the client area whenever the part is resized. A click
 * on a column header stores a TableSort in a map keyed by the table's data model key, then either
 * refreshes the viewer or runs init again.
 */
package ch.fendenix.tax.common.presentation.cd.parts;

import ch.fendenix.tax.common.engine.util.EngineUtil;
import ch.fendenix.tax.common.engine.wizarddisplay.DisplayItemUniqueID;
import ch.fendenix.tax.common.presentation.cd.Messages;
import ch.fendenix.tax.common.presentation.cd.TaxmeConfig;
import ch.fendenix.tax.common.presentation.cd.TaxmeController;
import ch.fendenix.tax.common.presentation.cd.action.ActionRegistry;
import ch.fendenix.tax.common.presentation.cd.action.TablerowClickAction;
import ch.fendenix.tax.common.presentation.cd.builders.ControlBuilderFactory;
import ch.fendenix.tax.common.presentation.cd.builders.ControlPanelHolder;
import ch.fendenix.tax.common.presentation.cd.builders.Director;
import ch.fendenix.tax.common.presentation.cd.builders.IControlBuilder;
import ch.fendenix.tax.common.presentation.cd.builders.common.EnhancedTableRowBuilder;
import ch.fendenix.tax.common.presentation.cd.items.IItem;
import ch.fendenix.tax.common.presentation.cd.items.ITableColumn;
import ch.fendenix.tax.common.presentation.cd.items.ITableItem;
import ch.fendenix.tax.common.presentation.cd.items.ITableRow;
import ch.fendenix.tax.common.presentation.cd.items.wizard.WTableItem;
import ch.fendenix.tax.common.presentation.cd.util.ControlReuseUtil;
import ch.fendenix.tax.common.presentation.cd.util.GuiUtil;
import ch.fendenix.tax.common.presentation.cd.util.OsSupport;
import ch.fendenix.tax.common.presentation.cd.widgets.BorderedLabel;
import ch.fendenix.tax.common.presentation.cd.widgets.TaxmeComposite;
import ch.fendenix.tax.common.presentation.cd.widgets.TaxmeTable;
import ch.fendenix.tax.common.presentation.cd.widgets.TaxmeTableColumn;
import ch.fendenix.tax.common.presentation.common.util.TableSort;
import ch.fendenix.tax.common.transfer.dto.convert.AbstractConverter;
import ch.fendenix.tax.common.transfer.util.WizardLabelAddOnHelper;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.TableItem;

public class TablePart extends TaxmeComposite implements ITablePart {

    /**
     * Pixel width of the leading status/delete column. initColumns sets it to 45 when the status
     * column has a title and 27 otherwise, and updateColumnWidths uses it.
     */
    private int firstColumnWidth;

    /**
     * Registry of widgets, controls and control editors keyed by DisplayItemUniqueID. Lookups
     * during an init run return what an earlier run registered, so repeated init calls update
     * existing SWT objects instead of adding new ones.
     */
    private final ControlReuseUtil controlReuseUtil = new ControlReuseUtil();

    /**
     * One listener instance is shared by every sortable column.
     */
    private final SortListener sortListener = new SortListener();

    /**
     * Null until initTable creates it, and set back to null when init gets an invisible DTO. The
     * resize listener checks it because parentResized dereferences it without a check.
     */
    private @Nullable TaxmeTable table;

    /**
     * The DTO from the latest init call, which every row, column and header builder reads.
     */
    private ITableItem tableDTO;

    /**
     * Created only by createReadOnlyRows, so it stays null for editable tables. SortListener uses
     * that null to choose between a viewer refresh and a full init.
     */
    private TableViewer tableViewer;

    /**
     * Built once in the constructor and attached only to viewers of tables that are not read-only.
     */
    private final IDoubleClickListener doubleClickListener;

    private final ISelectionChangedListener selectionChangedListener;

    /**
     * Makes sure the platform-specific asynchronous fix-ups in init are queued at most once for
     * this part.
     */
    private boolean initialized = false;

    private final ControlBuilderFactory controlBuilderFactory = ControlBuilderFactory.getInstance();

    private final Director director = new Director();

    private final EnhancedTableRowBuilder enhancedRowBuilder = new EnhancedTableRowBuilder();

    /**
     * Replaced each time initTable creates a table, and handed to the director for every cell
     * control that is built.
     */
    private ControlPanelHolder controlPanelHolder;

    /**
     * True only when the configured string is exactly "true".
     */
    private boolean tableColumnSortEnabled;

    /**
     * Maps a table data model key, with table indices removed, to its sort. It is loaded for the
     * controller mode at construction, written by SortListener and applied to editable tables in
     * createEditableRows.
     */
    private final Map<String, TableSort> tableSorts;

    /**
     * @param parent the parent SWT container for this part.
     */
    public TablePart(final Composite parent) {
        super(parent, SWT.NONE);

        // preferences
        String sTableColumnSortEnabled = TaxmeConfig.getString("table.column.sort.enabled");
        // A null or any other value, including "TRUE", leaves column sorting off, because equals
        // is case-sensitive.
        if (sTableColumnSortEnabled != null && sTableColumnSortEnabled.equals("true")) {
            tableColumnSortEnabled = true;
        }
        // set layout
        setLayoutData(new GridData(GridData.VERTICAL_ALIGN_BEGINNING));
        setBackground(GuiUtil.getColorRegistry().get(GuiUtil.COLOR_WHITE));

        // Add listener to be able to resize table automatically, when the parent control is resized
        addControlListener(new ControlAdapter() {

            @Override
            public void controlResized(final ControlEvent e) {
                // A resize can arrive before init has created the table, or after an invisible DTO
                // made init dispose it.
                if (table != null && !table.isDisposed()) {
                    parentResized();
                }
            }
        });

        // hook up the events.
        doubleClickListener = new IDoubleClickListener() {

            @Override
            public void doubleClick(final DoubleClickEvent event) {
                // The snapshot is taken before the emptiness check, so it happens on every
                // double-click, even one with an empty selection.
                TaxmeController.getInstance().createModelSnapshot();
                StructuredSelection selection =
                    (StructuredSelection) event.getSelection();
                if (event.getSelection().isEmpty()) {
                    return;
                }
                // The cast relies on the viewer's elements being ITableRow instances. The row's
                // table entry key then becomes the controller's current data model key.
                ITableRow rowItemDTO = (ITableRow) selection.getFirstElement();
                String newDMK = rowItemDTO.getDmkTableEntry();
                TaxmeController.getInstance().setDataModelKey(newDMK);
            }
        };

        // hook up the events.
        final TablerowClickAction tablerowClickAction = (TablerowClickAction) ActionRegistry.getInstance().getAction(
            "table.row.click");
        // The row-click action is looked up once here. Every selection change in the viewer is
        // passed to it unchanged.
        selectionChangedListener = new ISelectionChangedListener() {
            @Override
            public void selectionChanged(final SelectionChangedEvent event) {
                tablerowClickAction.run(event);
            }
        };

        tableSorts = TaxmeConfig.getTableSorts(TaxmeController.getInstance().getMode());
    }

    /**
     * Applies a DTO to this part: layout, header, table, columns, rows and then the column widths.
     * It can run again on the same part, as SortListener does. Reused controls are then updated in
     * place, and an invisible DTO keeps only the header.
     */
    @Override
    public void init(final ITableItem tableDTO) {

        this.tableDTO = tableDTO;
        // Relies on the GridData that the constructor set as layout data.
        GridData gd = (GridData) getLayoutData();

        // set the span attributes of the layout data.
        gd.horizontalSpan = tableDTO.getColspan();
        gd.verticalSpan = tableDTO.getRowspan();

        // A variable-height table stacks header and table in a one-column GridLayout with no
        // margins. A fixed-height one uses FillLayout. The layout is only replaced when it has the
        // wrong type, so a repeated init keeps the existing layout object.
        if (tableDTO.isVariableHeight()) {
            if (!(getLayout() instanceof GridLayout)) {
                GridLayout gl = new GridLayout(1, false);
                gl.marginWidth = 0;
                gl.marginHeight = 0;

                setLayout(gl);
            }

            GridLayout gl = (GridLayout) getLayout();
            // Table has header
            if (tableDTO.getTitleKey() != null) {
                // The 5-pixel gap separates the header label from the table. Without a header
                // there is nothing to separate.
                gl.verticalSpacing = 5;
            } else {
                gl.verticalSpacing = 0;
            }

        } else if (!(getLayout() instanceof FillLayout)) {
            setLayout(new FillLayout());
        }

        // Any align other than "fill", compared ignoring case and including null, makes the part
        // keep its own width at the left edge instead of taking the extra horizontal space.
        if (!"fill".equalsIgnoreCase(tableDTO.getAlign())) {
            gd.grabExcessHorizontalSpace = false;
            gd.horizontalAlignment = SWT.BEGINNING;
        } else {
            gd.grabExcessHorizontalSpace = true;
            gd.horizontalAlignment = SWT.FILL;
        }

        // *** START ********************************************************

        controlReuseUtil.start();

        // The header is built before the visibility check, so an invisible table still shows its
        // title, drawn in the transparent header colors.
        createHeader();

        // For an invisible table the reuse session is closed at once. The table is disposed and
        // the viewer dropped, so the next visible init creates both afresh through initTable and
        // createReadOnlyRows.
        if (!tableDTO.isVisible()) {
            controlReuseUtil.end();

            if (table != null) {
                table.dispose();
                table = null;
                tableViewer = null;
            }

            return;
        }

        initTable();

        initColumns();

        // *** CONTENT ******************************************************

        if (tableDTO.isEditable()) {
            createEditableRows();
        } else {
            createReadOnlyRows();
        }

        // *** END **********************************************************

        controlReuseUtil.end();

        // Runs after the rows exist, so that computeSize includes their content when the vertical
        // scrollbar is allowed for.
        parentResized();

        // On Linux, for the first editable wizard table, the size is shrunk to zero and restored
        // after the current event. Linux and macOS share the initialized flag, so each part gets
        // at most one of these fix-ups.
        if (OsSupport.isLinuxOs() && tableDTO.isEditable() && !initialized && tableDTO instanceof WTableItem) {

            Display.getCurrent().asyncExec(new Runnable() {

                @Override
                public void run() {

                    // shrink and restore our size to force a relayout
                    Point size = TablePart.this.getSize();
                    TablePart.this.setSize(0, 0);
                    TablePart.this.setSize(size);

                }
            });

            initialized = true;
        }

        // On macOS, for the first editable wizard table, each child control of the table traverses
        // once to the next tab stop after the current events have been handled.
        if (OsSupport.isMacOs() && tableDTO.isEditable() && !initialized && tableDTO instanceof WTableItem) {

            Display.getCurrent().asyncExec(new Runnable() {

                @Override
                public void run() {

                    // let every child control of the table traverse to the next tab stop
                    Control[] ctrls = table.getChildren();
                    for (Control ctrl : ctrls) {
                        ctrl.traverse(SWT.TRAVERSE_TAB_NEXT);
                    }
                }
            });

            initialized = true;
        }
    }

    /**
     * Only initializes the table if it isn't already initialized.
     */
    private void initTable() {
        // The early return means layout data, style and listeners come from the DTO seen at the
        // first creation, so a later change of align or editability does not restyle an existing
        // table.
        if (table != null) {
            return;
        }

        // set layout data
        GridData gd = new GridData(GridData.FILL_HORIZONTAL);

        // "left", "center" and "right" override the defaults of FILL_HORIZONTAL. Any other value,
        // such as "fill" or null, keeps fill plus grab, and that later decides the border.
        if ("left".equalsIgnoreCase(tableDTO.getAlign())) {
            gd.horizontalAlignment = SWT.BEGINNING;
            gd.grabExcessHorizontalSpace = false;
        } else if ("center".equalsIgnoreCase(tableDTO.getAlign())) {
            gd.horizontalAlignment = GridData.CENTER;
            gd.grabExcessHorizontalSpace = false;
        } else if ("right".equalsIgnoreCase(tableDTO.getAlign())) {
            gd.horizontalAlignment = GridData.END;
            gd.grabExcessHorizontalSpace = false;
        }
        // For example, a read-only table with align "center" gets SINGLE | HIDE_SELECTION |
        // FULL_SELECTION | BORDER, while an editable table with align "fill" gets SWT.NONE.
        int style = SWT.NONE;
        if (!tableDTO.isEditable()) {
            // Only readonly tables get the selection styles
            style |=
                SWT.SINGLE | SWT.HIDE_SELECTION | SWT.FULL_SELECTION;
        }

        if (gd.horizontalAlignment != SWT.FILL) {
            style |= SWT.BORDER;
        }

        // Create table
        table = new TaxmeTable(this, style);

        // set colors
        table.setBackground(GuiUtil.getColorRegistry().get(GuiUtil.COLOR_TABLE_CELL_BACKGROUND));
        table.setForeground(GuiUtil.getColorRegistry().get(GuiUtil.COLOR_TABLE_CELL_FOREGROUND));

        table.setHeaderVisible(tableDTO.isHeaderVisible());
        table.setEnabled(true);

        table.setFont(GuiUtil.getFontRegistry().get("font.normal"));
        table.setLayoutData(gd);

        // Hide the table lines of editable tables on macOS
        table.setLinesVisible(!OsSupport.isMacOs() || !tableDTO.isEditable());

        // Each table has a table-holder
        this.controlPanelHolder = new ControlPanelHolder(table, this.controlReuseUtil);

        // In editable tables the cells hold their own controls. After each selection event the
        // range 1..0 is set, and since start is greater than end SWT selects nothing, which clears
        // the row highlight.
        if (tableDTO.isEditable()) {
            table.addSelectionListener(new SelectionAdapter() {

                @Override
                public void widgetSelected(final SelectionEvent event) {

                    // Reset selection because otherwise the cursor keys have no effect
                    Display.getCurrent().asyncExec(new Runnable() {

                        @Override
                        public void run() {
                            table.setSelection(1, 0);
                        }
                    });
                }
            });
        } else {
            // Read-only tables instead scroll the enclosing ScrolledComposite so that the selected
            // row is visible.
            table.addSelectionListener(new ScrollToVisibleListener());
        }
    }

    /**
     * Creates or updates the status column and one column per column definition. On the first run
     * the status column is added before any definition, so column 0 is the status column and
     * definition i is column i + 1. updateColumnWidths relies on that layout.
     */
    private void initColumns() {
        // Prepare information
        TaxmeController ctrl = TaxmeController.getInstance();

        // Table has a additional column at the left (status image)
        DisplayItemUniqueID id = tableDTO.getUID().appendLocal(".status");
        TaxmeTableColumn statusColumn = (TaxmeTableColumn) controlReuseUtil.getWidget(id);

        if (statusColumn == null) {
            statusColumn = new TaxmeTableColumn(table, SWT.LEFT);
            controlReuseUtil.addWidget(id, statusColumn);
        }

        // Only tables that are neither editable nor read-only get a translated "label.status"
        // header and the wider 45-pixel column. All other tables get a blank 27-pixel column.
        if (!tableDTO.isEditable() && !tableDTO.isReadOnly()) {
            String title = Messages.configurableTranslate("label.status");

            statusColumn.setText(title);

            if (title != null && !title.isEmpty()) {
                statusColumn.setToolTipText(title);
            } else {
                statusColumn.setToolTipText(null);
            }

            statusColumn.setData("label.status");
            firstColumnWidth = 45;
        } else {
            statusColumn.setText("");
            statusColumn.setData("");
            statusColumn.setToolTipText(null);
            firstColumnWidth = 27;
        }

        // The lookup key is the table data model key with indices removed, the same key
        // SortListener stores under, so a sort chosen by a click is found again here.
        TableSort tableSort = null;
        if (tableColumnSortEnabled) {
            String tableDmk = EngineUtil.removeTableIndices(tableDTO.getTableDmk());

            tableSort = TaxmeConfig.getTableSorts(ctrl.getMode()).get(tableDmk);

            if (tableSort != null) {
                table.setSortDirection(tableSort.isAsc() ? SWT.UP : SWT.DOWN);
            }
        }

        // Only newly created columns get the sort listener and may become the sort column. A
        // reused column keeps whatever sort state the table already has.
        int currentColumnIndex = -1;
        // Create displayed (normal) columns
        for (ITableColumn colDefDTO : tableDTO.getColdefs()) {
            TaxmeTableColumn column = (TaxmeTableColumn) controlReuseUtil.getWidget(colDefDTO.getUID());

            if (column == null) {
                int alignment = SWT.LEFT;

                // Column alignment is fixed when the column is created and is honored only for
                // non-editable tables. Editable columns are always left-aligned.
                if (!tableDTO.isEditable()) {
                    if ("center".equalsIgnoreCase(colDefDTO.getAlign())) {
                        alignment = SWT.CENTER;
                    } else if ("right".equalsIgnoreCase(colDefDTO.getAlign())) {
                        alignment = SWT.RIGHT;
                    }
                }

                column = new TaxmeTableColumn(table, alignment);
                controlReuseUtil.addWidget(colDefDTO.getUID(), column);

                if (tableColumnSortEnabled) {
                    column.addSelectionListener(sortListener);

                    currentColumnIndex = table.indexOf(column);

                    if (tableSort != null && (currentColumnIndex == tableSort.getIndex())) {
                        table.setSortColumn(column);
                    }
                }
            }

            // Set title
            String title = "";

            // The header text is translated from the header key with add-on replacements resolved
            // against the data model for this table's key. With no header key the title stays
            // empty and the tooltip is cleared.
            if (colDefDTO.getHeaderKey() != null) {
                AbstractConverter.ConverterContext ctx = new AbstractConverter.ConverterContext(
                    ctrl.getLocalizationHelper(),
                    ctrl.getTmoCdSession().getDataModel(), tableDTO.getTableDmk());
                Object[] args = WizardLabelAddOnHelper.getReplacements(colDefDTO.getHeaderAddOns(), ctx);
                title = Messages.configurableTranslate(colDefDTO.getHeaderKey(), args);
            }

            column.setText(title);

            // The translation may return null, so the tooltip is set only for a non-empty title.
            if (title != null && !title.isEmpty()) {
                column.setToolTipText(title);
            } else {
                column.setToolTipText(null);
            }
        }
    }

    /**
     * The viewer is created once per table with content and label providers, hash lookup and a
     * sorter. It is given the current DTO as input on every call.
     */
    private void createReadOnlyRows() {
        // if the table is readonly, it has to have a tableviewer and events.
        if (this.tableViewer == null) {
            this.tableViewer = new TableViewer(this.table);
            this.tableViewer.setContentProvider(new TableContentProvider());
            this.tableViewer.setLabelProvider(new TableLabelProvider());
            this.tableViewer.setUseHashlookup(true);

            // The double-click and selection listeners are attached only while the viewer is first
            // being set up. A later change of the read-only flag therefore does not add or remove
            // them.
            if (!tableDTO.isReadOnly()) {
                this.tableViewer.addDoubleClickListener(this.doubleClickListener);
                this.tableViewer.addSelectionChangedListener(this.selectionChangedListener);
            }

            this.tableViewer.setSorter(new TableViewerSorter(this.tableViewer));
        }

        // The add/edit/delete button area is reused by its ID, but it is bound again to the
        // current viewer on every call, because a hidden-then-shown table gets a new viewer.
        if (!tableDTO.isReadOnly()) {
            DisplayItemUniqueID id = tableDTO.getUID().appendLocal(".table.buttons");
            CreateTableButtonAreaPart addEditDeleteButtons = (CreateTableButtonAreaPart) controlReuseUtil.getControl(id);

            if (addEditDeleteButtons == null) {
                addEditDeleteButtons = new CreateTableButtonAreaPart(this, tableDTO.getOnlyShowVisualizeButton());
                addEditDeleteButtons.setBackground(GuiUtil.getColorRegistry().get(GuiUtil.COLOR_WHITE));
                addEditDeleteButtons.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_CENTER));
                controlReuseUtil.addControl(id, addEditDeleteButtons);
            }

            addEditDeleteButtons.init(tableViewer);
        }

        this.tableViewer.setInput(this.tableDTO);

        this.tableViewer.refresh();
    }

    /**
     * Creates the title/header of the table. <p> The title is colored depending on whether the table is visible or
     * not.
     */
    private void createHeader() {
        // if there is no title, there is no need to show a header.
        if (tableDTO.getTitleKey() == null) {
            return;
        }

        // setup the border element
        DisplayItemUniqueID id = this.tableDTO.getUID().appendLocal(".header");
        BorderedLabel label = (BorderedLabel) controlReuseUtil.getControl(id);

        // Foreground and font are set only when the label is first created, while text and
        // background below are set on every call. A later change of visibility therefore changes
        // only the background color.
        if (label == null) {
            label = new BorderedLabel(this, 2, 1, 1, null, SWT.WRAP);
            controlReuseUtil.addControl(id, label);

            Color foreground = GuiUtil.getColorRegistry().get(GuiUtil.COLOR_TABLE_HEADER_FOREGROUND);

            // invisible tables get the transparent foreground color
            if (!tableDTO.isVisible()) {
                foreground = GuiUtil.getColorRegistry().get(GuiUtil.COLOR_TABLE_HEADER_FOREGROUND_TRANSPARENT);
            }

            label.setForeground(foreground);
            label.setFont(GuiUtil.getFontRegistry().get("font.header.table"));

        }
        TaxmeController ctrl = TaxmeController.getInstance();
        AbstractConverter.ConverterContext ctx = new AbstractConverter.ConverterContext(
            ctrl.getLocalizationHelper(),
            ctrl.getTmoCdSession().getDataModel(), this.tableDTO.getTableDmk());
        Object[] args = WizardLabelAddOnHelper.getReplacements(tableDTO.getLabelAddOns(), ctx);
        // The label text is translated from the title key with add-on replacements resolved
        // against the data model. The nested label is passed in with the key and arguments.
        label.setText(Messages.configurableTranslate(
            tableDTO.getTitleKey(), label.getNestedLabel(),
            args));

        // The label's data records the title key.
        label.setData(this.tableDTO.getTitleKey());

        Color background = GuiUtil.getColorRegistry().get(GuiUtil.COLOR_TABLE_HEADER_BACKGROUND);

        if (!this.tableDTO.isVisible()) {
            background = GuiUtil.getColorRegistry().get(GuiUtil.COLOR_TABLE_HEADER_BACKGROUND_TRANSPARENT);
        }

        label.setBackground(background);
    }

    /**
     * Creates the editable rows and cells of the table.
     */
    private void createEditableRows() {
        // Clearing the viewer input stops a viewer left from earlier from also filling items while
        // the rows are built by hand. Once cleared, it stays so: clearing again would remove the rows built by hand.
        if (this.tableViewer != null && this.tableViewer.getInput() != null) {
            this.tableViewer.setInput(null);
        }

        // apply sorts loaded from the configuration
        this.tableDTO.applySorts(this.tableSorts);

        // Iterate all rows
        int i = 0;
        // The running index places new rows in order. With a null row list only the empty row is
        // built, at index 0.
        if (this.tableDTO.getRows() != null) {
            for (ITableRow tableRow : this.tableDTO.getRows()) {
                createEditableRow(tableRow, i);
                i++;
            }
        }

        // The empty row goes after the last data row. For example, three rows put it at index 3.
        if (this.tableDTO.getEmptyRow() != null) {
            createEditableRow(this.tableDTO.getEmptyRow(), i);
        }
    }

    /**
     * Builds or updates one editable row. It reuses the TableItem, puts a delete button in column
     * 0 when the row can be deleted, then fills the cells either with one enhanced control in
     * column 1 or with one control per cell.
     */
    private void createEditableRow(final ITableRow row, final int idx) {
        // Create a new row
        TableItem tableItem = getTableItem(row, idx);
        // The item data holds the row's UID.
        tableItem.setData(row.getUID());

        // Create delete column if necessary
        if (row.isDeletable()) {
            DisplayItemUniqueID deleteCellId = row.getUID().appendLocal(".delete");
            // Init tableRowDeleteButton
            TableRowDeleteButton deleteCell = (TableRowDeleteButton) controlReuseUtil.getControl(deleteCellId);
            if (deleteCell == null) {
                // Create new one
                deleteCell = new TableRowDeleteButton(this.table);
                controlReuseUtil.addControl(deleteCellId, deleteCell);
            }

            // The button is told which table entry key it belongs to on every call, since a reused
            // button may now stand for a different row entry.
            deleteCell.setRow(row.getDmkTableEntry());
            deleteCell.setEnabled(row.isDeletable());

            // Attach to table cell
            getTableEditor(deleteCellId, tableItem, 0, deleteCell);
        }

        // Iterate all visible cells
        if (tableDTO.isEnhanced()) {
            // if enhanced, let the enhancedElement create everything
            this.enhancedRowBuilder.init(row);
            this.director.init(this.enhancedRowBuilder, this.controlPanelHolder);
            this.director.createControl();

            Control c = this.enhancedRowBuilder.getControl();

            getTableEditor(row.getUID().appendLocal(".enhanced"), tableItem, 1, c);
        } else {
            // create the default controls (label, text, combo, etc.)
            int j = this.tableDTO.isFirstColumnStatus() ? 0 : 1;// as first column is the delete button, we have start
                                                                // with an
                                                                // offset

            Iterator<Object> iter = row.getCells().iterator();
            while (iter.hasNext()) {
                // Create visible controls
                Object element = iter.next();
                if (element instanceof IItem) {
                    IItem item = (IItem) element;
                    IControlBuilder builder = this.controlBuilderFactory.createBuilder(item);

                    // some builder (or dtos) return null
                    if (builder != null) {
                        this.director.init(builder, this.controlPanelHolder);
                        this.director.createControl();

                        getTableEditor(item.getUID(), tableItem, j, builder.getControl());
                    }
                }

                // The column index advances for every cell, including non-IItem cells and cells
                // whose builder is null, so the cells after a skipped one keep their columns.
                j++;
            }
        }
    }

    /**
     * Returns the TableItem registered under the row UID plus ".row", creating it only if none
     * exists. The index therefore places new items only, and a reused item keeps its current
     * position.
     */
    private TableItem getTableItem(final ITableRow rowDTO, final int index) {
        // Check if the row is already available
        DisplayItemUniqueID id = rowDTO.getUID().appendLocal(".row");
        TableItem item = (TableItem) controlReuseUtil.getWidget(id);

        if (item == null) {
            // If not available create new one
            item = new TableItem(this.table, SWT.NONE, index);
            item.setBackground(GuiUtil.getColorRegistry().get(GuiUtil.COLOR_WHITE));

            // A 1-pixel-wide image that is rowHeight pixels tall makes the row at least that tall.
            // A row height of zero or less leaves the default height.
            if (this.tableDTO.getRowHeight() > 0) {
                final Image rowHeightImage = new Image(null, 1, this.tableDTO.getRowHeight());
                item.setImage(rowHeightImage);

                // make sure to dispose the image on cleanup - otherwise it will leak
                item.addDisposeListener(new DisposeListener() {

                    @Override
                    public void widgetDisposed(final DisposeEvent ev) {
                        rowHeightImage.dispose();
                    }
                });
            }

            controlReuseUtil.addWidget(id, item);
        }

        return item;
    }

    /**
     * Returns the editor registered under the ID plus ".editor", creating it with horizontal and
     * vertical grab when none exists. A reused editor is moved to the given item and column only
     * when they differ.
     */
    private TableEditor getTableEditor(
        final DisplayItemUniqueID id, final TableItem tableItem, final int column,
        final Control ctrl) {
        // Reuse or create the TableEditor for this row cell
        DisplayItemUniqueID editorId = id.appendLocal(".editor");
        TableEditor editor = (TableEditor) controlReuseUtil.getControlEditor(editorId);

        if (editor == null) {
            editor = new TableEditor(this.table);
            controlReuseUtil.addControlEditor(editorId, editor);

            // Move table editor when table width changes
            editor.grabHorizontal = true;
            editor.grabVertical = true;

            editor.setColumn(column);
            editor.setItem(tableItem);
        } else {
            if (editor.getItem() != tableItem) {
                editor.setItem(tableItem);
            }

            if (editor.getColumn() != column) {
                editor.setColumn(column);
            }
        }

        // The control is set on every call, so a reused editor always shows the control built
        // during the current init.
        editor.setEditor(ctrl);

        return editor;
    }

    /**
     * Fits the table to the client area and shares out the column widths. For example, a client
     * area 500 wide with a border of 1 leaves 500 - 2 - 22 = 476. If the preferred height exceeds
     * area height plus header height, a 17-pixel vertical bar brings it down to 459.
     */
    private void parentResized() {
        Rectangle area = getClientArea();

        Point preferredSize = this.table.computeSize(SWT.DEFAULT, SWT.DEFAULT);

        // available width without the table border and a fixed margin
        int width = area.width - 2 * this.table.getBorderWidth() - 22;

        if (preferredSize.y > (area.height + this.table.getHeaderHeight())) {
            Point vBarSize = this.table.getVerticalBar().getSize();
            width -= vBarSize.x;
        }

        // only correct the size, if the table changed.
        Point oldSize = this.table.getSize();

        // Nothing is resized when the old width equals the area width, so a change of height alone
        // leaves the table as it is. Narrowing sets the columns before the table, and widening
        // sets the table before the columns.
        if (oldSize.x > area.width) {
            updateColumnWidths(width);
            this.table.setSize(area.width, area.height);
        } else if (oldSize.x < area.width) {
            this.table.setSize(area.width, area.height);
            updateColumnWidths(width);
        }
    }

    /**
     * Gives the status column its fixed width and each definition with a numeric width that value.
     * The remaining space is shared equally among definitions whose width is null, empty or "*".
     * For example, 476 - 27 = 449, and widths "100", "*" and null leave 349 for two columns, so
     * each gets 174 by integer division. A width that is not an integer makes parseInt throw
     * NumberFormatException.
     */
    private void updateColumnWidths(final int tableWidth) {
        int columnsWithoutWidth = 0;
        int unusedWidth = tableWidth - firstColumnWidth;

        // find how many columns have no width property OR a width of '*'
        for (ITableColumn cDTO : this.tableDTO.getColdefs()) {

            if ((cDTO.getWidth() == null) || cDTO.getWidth().isEmpty() || "*".equals(cDTO.getWidth())) {
                columnsWithoutWidth++;
            } else {
                unusedWidth -= Integer.parseInt(cDTO.getWidth());
            }
        }

        // share the remaining width among the columns without a width
        int defaultColumnWidth = columnsWithoutWidth != 0 ? unusedWidth / columnsWithoutWidth : 0;

        // set size of first column
        this.table.getColumn(0).setWidth(firstColumnWidth);

        // for each column: get the widths. when no width is specified, set the size to default width.
        List<? extends ITableColumn> coldefs = this.tableDTO.getColdefs();

        for (int i = 0; i < coldefs.size(); i++) {
            ITableColumn cDTO = coldefs.get(i);

            if ((cDTO.getWidth() == null) || cDTO.getWidth().isEmpty() || "*".equals(cDTO.getWidth())) {
                this.table.getColumn(i + 1).setWidth(defaultColumnWidth);
            } else {
                this.table.getColumn(i + 1).setWidth(Integer.parseInt(cDTO.getWidth()));
            }
        }
    }

    /**
     * Sorts the table when a column header is clicked.
     */
    private class SortListener extends SelectionAdapter {

        /**
         * Clicking a new column first resets the direction to NONE, so that column starts
         * ascending, and clicking the same column again switches between UP and DOWN. The stored
         * index comes from indexOf, which counts the status column as 0, matching the comparison
         * in initColumns.
         */
        @Override
        public void widgetSelected(final SelectionEvent ev) {
            TaxmeTableColumn column = (TaxmeTableColumn) ev.widget;

            if (column != table.getSortColumn()) {
                table.setSortDirection(SWT.NONE);
            }

            table.setSortColumn(column);

            if (table.getSortDirection() == SWT.UP) {
                table.setSortDirection(SWT.DOWN);
            } else {
                table.setSortDirection(SWT.UP);
            }

            String tableDmk = EngineUtil.removeTableIndices(tableDTO.getTableDmk());
            TableSort tableSort =
                new TableSort(table.getSortDirection() == SWT.UP, table.indexOf(table.getSortColumn()));

            // store sort criteria
            tableSorts.put(tableDmk, tableSort);

            // Read-only tables are re-sorted by refreshing the viewer. Editable tables run init
            // again, whose createEditableRows applies the updated sort map to the DTO. Redraw is
            // turned off around either step.
            if (tableViewer != null) {
                tableViewer.getTable().setRedraw(false);
                tableViewer.refresh();
                tableViewer.getTable().setRedraw(true);
            } else {
                // re-initialize the whole table to apply the sort
                table.setRedraw(false);
                init(tableDTO);
                table.setRedraw(true);
            }

        }
    }

    /**
     * Scrolls the nearest enclosing ScrolledComposite so that the selected row is visible.
     */
    private static class ScrollToVisibleListener extends SelectionAdapter {

        @Override
        public void widgetSelected(SelectionEvent ev) {
            TableItem ti = (TableItem) ev.item;

            if (ti == null) {
                return;
            }

            // The bounds of column 0 are relative to the table.
            Rectangle rect = ti.getBounds(0);

            ScrolledComposite sc = null;
            // Walking up from the table, the location of each composite whose parent is not a
            // ScrolledComposite is added. The loop stops at the child of the ScrolledComposite, so
            // the rectangle ends up in that content's coordinates. If none is found, sc stays
            // null.
            for (Composite c = ti.getParent(); (c != null) && (sc == null); c = c.getParent()) {
                Composite parent = c.getParent();
                if ((parent != null) && (parent instanceof ScrolledComposite)) {
                    sc = (ScrolledComposite) parent;
                } else {
                    Point loc = c.getLocation();
                    rect.y += loc.y;
                    rect.x += loc.x;
                }
            }

            GuiUtil.scrollToVisible(sc, rect);

        }

    }

}
