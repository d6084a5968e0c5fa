/*
 * Builds the add, edit, delete and visualize buttons shown below a table, each tied to a registry
 * action, in three equal-width grid columns. The constructor only creates and styles the buttons.
 * A caller must then call init with the table viewer: init stores the viewer as each button's
 * data, sets which buttons are visible and enabled, and keeps edit, visualize and delete in step
 * with the table's selection. On macOS, when the config flag is on, a paint listener sets the
 * colours of every button.
 */
package ch.fendenix.tax.common.presentation.cd.parts;

import ch.fendenix.tax.common.presentation.cd.TaxmeConfig;
import ch.fendenix.tax.common.presentation.cd.action.ActionRegistry;
import ch.fendenix.tax.common.presentation.cd.action.ButtonAddAction;
import ch.fendenix.tax.common.presentation.cd.action.ButtonDeleteAction;
import ch.fendenix.tax.common.presentation.cd.action.ButtonEditAction;
import ch.fendenix.tax.common.presentation.cd.action.ButtonVisualizeAction;
import ch.fendenix.tax.common.presentation.cd.util.OsSupport;
import ch.fendenix.tax.common.presentation.cd.widgets.TaxmeButton;

import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * The button area (add, edit, delete, visualize) below a table.
 */
public class CreateTableButtonAreaPart extends ButtonsPart {

    private final TaxmeButton addButton;

    private final TaxmeButton editButton;

    private final TaxmeButton deleteButton;

    private final TaxmeButton visualizeButton;

    private final boolean onlyShowVisualizeButton;

    /**
     * Read once when the part is built, with false passed as the fallback; it only matters
     * together with isMac.
     */
    private final boolean customButtonsEnabled = TaxmeConfig.getBoolean("table.buttons.custom", false);

    private final boolean isMac = OsSupport.isMacOs();

    /**
     * Creates the table button area.
     * @param parent the parent composite to add it to
     * @param onlyShowVisualizeButton whether only the visualize button is shown
     */
    public CreateTableButtonAreaPart(Composite parent, boolean onlyShowVisualizeButton) {
        super(parent);

        setLayout(new GridLayout(3, true));

        this.onlyShowVisualizeButton = onlyShowVisualizeButton;

        ActionRegistry actionRegistry = ActionRegistry.getInstance();
        // The cast throws ClassCastException if the action registered under this key is of another
        // type; the same holds for the three lookups below.
        ButtonAddAction buttonAddAction = (ButtonAddAction) actionRegistry.getAction("table.add");
        this.addButton = createButton(buttonAddAction);

        ButtonEditAction buttonEditAction = (ButtonEditAction) actionRegistry.getAction("table.edit");
        this.editButton = createButton(buttonEditAction);

        ButtonDeleteAction buttonDeleteAction = (ButtonDeleteAction) actionRegistry.getAction("table.delete");
        this.deleteButton = createButton(buttonDeleteAction);

        ButtonVisualizeAction buttonVisualizeAction = (ButtonVisualizeAction) actionRegistry.getAction("table.visualize");
        this.visualizeButton = createButton(buttonVisualizeAction);

        // Apply dark styling only for MacOS when custom buttons are enabled
        if (isMac && customButtonsEnabled) {
            addMacDarkStyle(addButton);
            addMacDarkStyle(editButton);
            addMacDarkStyle(deleteButton);
            addMacDarkStyle(visualizeButton);
        }
    }

    @SuppressWarnings("checkstyle:anoninnerlength")
    private void addMacDarkStyle(TaxmeButton button) {
        // Colours are set again on every paint, so any colour set on the button elsewhere is
        // replaced at the next repaint.
        button.addPaintListener(new PaintListener() {
            @Override
            public void paintControl(PaintEvent event) {
                button.setBackground(getDisplay().getSystemColor(SWT.COLOR_GRAY));
                button.setForeground(getDisplay().getSystemColor(SWT.COLOR_BLACK));
            }
        });
    }

    /**
     * Binds the buttons to the given table and enables them according to its selection.
     * @param tableViewer the table the buttons act on
     */
    public void init(TableViewer tableViewer) {
        // In full mode add starts enabled, edit and delete wait for a selection, and visualize is
        // hidden. In visualize-only mode visualize is the only button bound to the viewer, and the
        // other three are hidden and disabled.
        if (!onlyShowVisualizeButton) {
            addButton.setData(tableViewer);
            addButton.setEnabled(true);

            editButton.setData(tableViewer);
            editButton.setEnabled(false);

            deleteButton.setData(tableViewer);
            deleteButton.setEnabled(false);

            visualizeButton.setData(tableViewer);
            visualizeButton.setVisible(false);
            visualizeButton.setEnabled(false);
        } else {
            visualizeButton.setData(tableViewer);
            visualizeButton.setEnabled(false);

            addButton.setVisible(false);
            addButton.setEnabled(false);
            deleteButton.setVisible(false);
            deleteButton.setEnabled(false);
            editButton.setVisible(false);
            editButton.setEnabled(false);
        }

        // Add is never touched here, so it stays as init left it whatever the selection.
        tableViewer.addSelectionChangedListener(new ISelectionChangedListener() {
            public void selectionChanged(SelectionChangedEvent ev) {
                // The three buttons follow the selection: selecting one row enables all three, and
                // clearing it disables them again. In visualize-only mode edit and delete change
                // too but stay hidden.
                CreateTableButtonAreaPart.this.editButton.setEnabled(!ev.getSelection().isEmpty());
                CreateTableButtonAreaPart.this.visualizeButton.setEnabled(!ev.getSelection().isEmpty());
                CreateTableButtonAreaPart.this.deleteButton.setEnabled(!ev.getSelection().isEmpty());
            }
        });
    }
}
