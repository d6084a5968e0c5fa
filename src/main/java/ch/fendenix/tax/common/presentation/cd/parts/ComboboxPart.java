/*
 * Shows an IValueItem as a SearchBox holding its options, or as a read-only label, chosen on each
 * init and swapping widgets as needed. In the enabled style every option is rendered through the
 * item's converter and stored in textMapping, so the text the user picks maps back to an
 * OptionItemDTO whose value is written to the item. ComboListener is switched off while init fills
 * and selects the box, so these programmatic changes do not reach the item, and it is switched
 * back on only for the enabled style. Listeners added to the part are replayed onto each new
 * search box.
 */
package ch.fendenix.tax.common.presentation.cd.parts;

import ch.fendenix.tax.common.presentation.cd.TaxmeController;
import ch.fendenix.tax.common.presentation.cd.items.IValueItem;
import ch.fendenix.tax.common.presentation.cd.util.ScrollingFocusListener;
import ch.fendenix.tax.common.presentation.cd.widgets.BorderedLabel;
import ch.fendenix.tax.common.presentation.cd.widgets.TaxmeCompositeValue;
import ch.fendenix.tax.common.transfer.dto.OptionItemDTO;
import ch.fendenix.tax.common.transfer.dto.convert.AbstractConverter;

import com.gface.custom.SearchBox;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * combobox used for relations and selection types
 */
public class ComboboxPart extends TaxmeCompositeValue {

    /**
     * Static, so one scrolling focus listener instance serves every combobox part.
     */
    private static ScrollingFocusListener focusListener = new ScrollingFocusListener();

    private SearchBox combo;
    private final ComboListener comboListener = new ComboListener();
    /**
     * Maps rendered option text to its option; if two options render to the same text, the later
     * one wins.
     */
    private final Map<String, OptionItemDTO> textMapping = new HashMap<>();
    /**
     * The last item array set on the box, used to skip setItems when the options are unchanged;
     * null forces a reload.
     */
    private String[] selectionOptions;
    private IValueItem item;
    private BorderedLabel label;
    private final List<FocusListener> focusListeners = new ArrayList<>();
    private final List<MouseListener> mouseListeners = new ArrayList<>();

    public ComboboxPart(Composite parent) {
        super(parent, SWT.NONE);

        GridLayout gl = new GridLayout(1, true);
        gl.horizontalSpacing = 0;
        gl.verticalSpacing = 0;
        gl.marginWidth = 0;
        gl.marginHeight = 0;
        setLayout(gl);
        GridData gd = new GridData();
        gd.horizontalAlignment = GridData.FILL;
        gd.verticalAlignment = GridData.FILL;
        setLayoutData(gd);
    }

    @Override
    public void addFocusListener(FocusListener listener) {
        focusListeners.add(listener);
        if (combo != null) {
            combo.addFocusListener(listener);
        }

    }

    @Override
    public void removeFocusListener(FocusListener listener) {
        focusListeners.remove(listener);
        if (combo != null) {
            combo.removeFocusListener(listener);
        }
    }

    @Override
    public void addMouseListener(MouseListener listener) {
        super.addMouseListener(listener);
        mouseListeners.add(listener);
        if (combo != null) {
            combo.addMouseListener(listener);
        }
    }

    @Override
    public void removeMouseListener(MouseListener listener) {
        super.removeMouseListener(listener);
        mouseListeners.remove(listener);
        if (combo != null) {
            combo.removeMouseListener(listener);
        }
    }

    @Override
    public void init(IValueItem item) {
        this.item = item;
        // STYLE_LABEL shows a plain label; every other style uses the search box, which is
        // read-only unless the style is STYLE_ENABLED.
        if (item.getStyle() == IValueItem.STYLE_LABEL) {
            initLabel();
        } else {
            initCombo();
        }
        setBackground(item.getBackgroundColor());
        layout();
    }

    private void initLabel() {
        if (combo != null) {
            combo.dispose();
            combo = null;
        }
        if (label == null) {
            // Alignment is fixed when the label is created; a reused label keeps its first
            // alignment.
            int align = SWT.LEFT;
            if ("right".equals(item.getAlign())) {
                align = SWT.RIGHT;
            } else if ("center".equals(item.getAlign())) {
                align = SWT.CENTER;
            }
            label = new BorderedLabel(this, SWT.NONE | align);
            label.setLayoutData(new GridData(GridData.FILL_BOTH));
        }
        label.setFont(item.getFont());
        label.setText(item.getRenderedValue());
        label.setBackground(item.getBackgroundColor());
        label.setForeground(item.getForegroundColor());
    }

    private void initCombo() {
        if (label != null) {
            label.dispose();
            label = null;
        }
        if (combo == null) {
            combo = new SearchBox(this, SWT.BORDER);
            combo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
            combo.addSelectionListener(comboListener);
            combo.addFocusListener(comboListener);
            combo.addFocusListener(focusListener);
            // A new box has no items, so the cached option array is reset to force setItems in
            // initEnabled.
            selectionOptions = null;
            for (FocusListener li : focusListeners) {
                combo.addFocusListener(li);
            }
            for (MouseListener li : mouseListeners) {
                combo.addMouseListener(li);
            }
        }
        // Stays off while init changes items and selection, so those changes are not pushed to the
        // item.
        comboListener.setEnabled(false);
        GridData gd = (GridData) getLayoutData();
        // Changes the span on the part's GridData in place, which relies on the constructor's
        // GridData still being set.
        gd.horizontalSpan = item.getColspan();
        if (item.getStyle() != IValueItem.STYLE_ENABLED) {
            initReadOnly();
        } else {
            initEnabled();
            comboListener.setEnabled(true);
        }
    }

    private void initReadOnly() {
        // Read-only mode shows a single disabled entry holding the rendered value; clearing the
        // mapping and the cache makes the next enabled init rebuild everything.
        String[] items = { item.getRenderedValue() };
        combo.setItems(items);
        combo.select(0);
        combo.setEnabled(false);
        if (!equals(combo.getBackground(), item.getBackgroundColor())) {
            combo.setBackground(item.getBackgroundColor());
        }
        if (!equals(combo.getFont(), item.getFont())) {
            combo.setFont(item.getFont());
        }
        selectionOptions = null;
        textMapping.clear();
    }

    /**
     * Null-safe equality used to skip setters when the font or colour already matches; two nulls
     * count as equal.
     */
    private static boolean equals(Object first, Object second) {
        if (first != null) {
            return first.equals(second);
        }
        if (second != null) {
            return false;
        }
        return true;
    }

    private void initEnabled() {
        if (!combo.isEnabled()) {
            combo.setEnabled(true);
        }
        textMapping.clear();
        TaxmeController ctrl = TaxmeController.getInstance();
        // Options come in the map's iteration order for the controller's language; that order is
        // the display order and also picks the option used as a default.
        final Map<Object, OptionItemDTO> optionItems = item.getOptionItems()
                                                           .getOptionItems(ctrl.getLanguage());
        final String[] options = new String[optionItems.size()];
        String newSelection = null;
        int i = 0;
        for (OptionItemDTO optionItemDTO : optionItems.values()) {
            // render each option with the item's converter
            final AbstractConverter.ConverterContext ctx =
                new AbstractConverter.ConverterContext(ctrl.getLocalizationHelper(), ctrl.getTmoCdSession()
                    .getDataModel(), null);
            options[i] =
                ((AbstractConverter) item.getRendererAndInputValidator()).getRenderedValue(optionItemDTO.getValue(),
                    false, item.getOptionItems(), ctx);
            // If several options match the item's value, the last one becomes the selection.
            if (isSelected(optionItemDTO)) {
                newSelection = options[i];
            }
            textMapping.put(options[i], optionItemDTO);
            i++;
        }

        if (!Arrays.equals(selectionOptions, options)) {
            combo.setItems(options);
            selectionOptions = options;
        }
        String oldSelection = combo.getText();
        // Nothing is reselected when the box already shows the matching text.
        if (newSelection == null || oldSelection == null || !oldSelection.equals(newSelection)) {
            int sel = 0;
            if (newSelection != null) {
                String[] comboItems = combo.getItems();
                // Finds the index of the matching text: with options A, B, C and selection B the
                // loop stops at 1. With no match, sel reaches the item count and nothing is
                // selected below.
                while ((comboItems != null && comboItems.length > sel) && !comboItems[sel].equals(newSelection)) {
                    sel++;
                }
                if (sel < 0) {
                    combo.setItems(options);
                    sel = Arrays.binarySearch(options, newSelection);
                }
            } else if (optionItems.size() > sel) {
                OptionItemDTO optionItem = (OptionItemDTO) optionItems.values()
                                                                      .toArray()[sel];
                item.setDefaultValue(optionItem.getValue()
                                               .toString());
            }
            if (sel < combo.getItemCount()) {
                combo.select(sel);
            }
        }
        if (!equals(combo.getFont(), item.getFont())) {
            combo.setFont(item.getFont());
        }
        if (!equals(combo.getForeground(), item.getForegroundColor())) {
            combo.setForeground(item.getForegroundColor());
        }
        if (!equals(combo.getBackground(), item.getBackgroundColor())) {
            combo.setBackground(item.getBackgroundColor());
        }
    }

    @Override
    public boolean setFocus() {
        // Returns false without taking focus when there is no box or it is disabled, unlike
        // CheckboxPart, which falls back to the composite.
        if (combo != null && combo.isEnabled()) {
            return combo.setFocus();
        } else {
            return false;
        }
    }

    private class ComboListener implements SelectionListener, FocusListener {

        /**
         * Starts off; only initCombo with the enabled style turns it on.
         */
        private boolean enabled = false;

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        private void validate() {
            if (!enabled) {
                return;
            }
            // Turned off during the update, so any selection or focus event raised by item.update
            // returns early instead of validating again.
            enabled = false;

            OptionItemDTO value = null;

            final String selected = combo.getText();
            if (selected != null) {
                value = textMapping.get(selected);
            }
            // Text that maps to an option with a value writes that value's string. Otherwise the
            // item is cleared only if it had a value or must validate when left empty, so an
            // untouched empty field stays as it is.
            if (value != null && value.getValue() != null) {
                item.update(value.getValue()
                                 .toString());
            } else if (item.getValue() != null || item.isValidateIfLeftEmpty()) {
                item.update(null);
            }
            enabled = true;
        }

        @Override
        public void widgetSelected(SelectionEvent ev) {
            if (!enabled) {
                return;
            }
            validate();
        }

        @Override
        public void focusLost(FocusEvent ev) {
            if (!enabled) {
                return;
            }
            // Focus loss only validates when the item's state is 3, whereas a selection always
            // validates.
            if (item.getState() == 3) {
                validate();
            }

        }

        @Override
        public void widgetDefaultSelected(SelectionEvent ev) {
            // nothing to do
        }

        @Override
        public void focusGained(FocusEvent ev) {
            // nothing to do
        }
    }

    /**
     * An option with a null value matches an item without a value.
     */
    private boolean isSelected(OptionItemDTO optionItem) {
        Object value = optionItem.getValue();
        if (value != null) {
            // Non-null option values are matched with equals against the item's value, so the
            // types must agree: Integer 1 does not equal Long 1.
            return value.equals(item.getValue());
        }
        return item.getValue() == null;
    }

    @Override
    public void makeGuiEditable() {
        // Either the combo or the label is null here, depending on the style last passed to init.
        super.makeGuiEditable(item, combo, label);
    }
}
