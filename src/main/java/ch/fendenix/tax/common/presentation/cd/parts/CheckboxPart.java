/*
 * Shows the boolean or option value of an IValueItem either as a checkbox or as a read-only label.
 * Each call to init switches between the two and disposes the one not needed. Focus and mouse
 * listeners added to the part are kept in lists and attached to the button, including one created
 * later, so they survive a switch. A click on the checkbox pushes the new value string to the
 * item, and init reads the item's value back into the selection.
 */
package ch.fendenix.tax.common.presentation.cd.parts;

import ch.fendenix.tax.common.presentation.cd.items.IValueItem;
import ch.fendenix.tax.common.presentation.cd.items.expert.EValueItem;
import ch.fendenix.tax.common.presentation.cd.util.ScrollingFocusListener;
import ch.fendenix.tax.common.presentation.cd.widgets.BorderedLabel;
import ch.fendenix.tax.common.presentation.cd.widgets.TaxmeButton;
import ch.fendenix.tax.common.presentation.cd.widgets.TaxmeCompositeValue;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * checkbox used for boolean entities
 */
public class CheckboxPart extends TaxmeCompositeValue {

    /**
     * Static, so one scrolling focus listener instance serves every checkbox part.
     */
    private static ScrollingFocusListener focusListener = new ScrollingFocusListener();

    private BorderedLabel label;
    private TaxmeButton button;
    private IValueItem item;
    /**
     * Replayed onto each new button; focus listeners go only to the button, not to the composite
     * itself, while mouse listeners go to both.
     */
    private final List<FocusListener> focusListeners = new ArrayList<>();
    private final List<MouseListener> mouseListeners = new ArrayList<>();

    public CheckboxPart(Composite parent) {
        super(parent, SWT.NONE);

        // A single column with no spacing or margins, so the one child fills the part.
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
        if (button != null) {
            button.addFocusListener(listener);
        }
    }

    @Override
    public void removeFocusListener(FocusListener listener) {
        focusListeners.remove(listener);
        if (button != null) {
            button.removeFocusListener(listener);
        }
    }

    @Override
    public void addMouseListener(MouseListener listener) {
        super.addMouseListener(listener);
        mouseListeners.add(listener);
        if (button != null) {
            button.addMouseListener(listener);
        }
    }

    @Override
    public void removeMouseListener(MouseListener listener) {
        super.removeMouseListener(listener);
        mouseListeners.remove(listener);
        if (button != null) {
            button.removeMouseListener(listener);
        }
    }

    @Override
    public void init(IValueItem item) {
        this.item = item;
        // Reuses the GridData set in the constructor; init needs it to still be a GridData.
        GridData gd = (GridData) getLayoutData();
        gd.horizontalSpan = item.getColspan();
        setLayoutData(gd);
        setBackground(item.getBackgroundColor());
        setForeground(item.getForegroundColor());

        // STYLE_DISABLED and STYLE_LABEL show a read-only label, STYLE_TRANSPARENT a disabled
        // checkbox, and any other style an editable checkbox.
        switch (item.getStyle()) {
            case IValueItem.STYLE_DISABLED:
                initReadOnly();
                break;
            case IValueItem.STYLE_TRANSPARENT:
                initTransparent();
                break;
            case IValueItem.STYLE_LABEL:
                initReadOnly();
                break;
            default:
                initEnabled();
                break;
        }
        layout();
    }

    private void initReadOnly() {
        // The label is made only once; creating it disposes an existing button, and later calls
        // only refresh its text, font and colours.
        if (label == null) {
            label = new BorderedLabel(this, SWT.NONE);
            label.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
            if (button != null) {
                button.dispose();
                button = null;
            }
        }
        // Expert items show a centered X when selected and an empty label otherwise; other items
        // show their rendered value.
        if (item instanceof EValueItem) {
            if (getSelectionFromItem()) {
                label.setText("X");
                label.setAlignment(SWT.CENTER);
            } else {
                label.setText("");
            }
        } else {
            label.setText(item.getRenderedValue());
        }
        label.setFont(item.getFont());
        label.setForeground(item.getForegroundColor());
        label.setBackground(item.getBackgroundColor());

    }

    private void initTransparent() {
        initializeButton();
        // The disabled checkbox still shows the item's selection; its colours are not set here,
        // unlike in initEnabled.
        button.setEnabled(false);
    }

    private void initEnabled() {
        initializeButton();
        button.setEnabled(true);
        button.setForeground(item.getForegroundColor());
        button.setBackground(item.getBackgroundColor());
    }

    private void initializeButton() {
        // Creating the button disposes the label and attaches the stored focus and mouse
        // listeners, so listeners added before or after a switch are served.
        if (button == null) {
            button = new TaxmeButton(this, SWT.CHECK);
            button.addSelectionListener(new CheckBoxListener());
            button.addFocusListener(focusListener);
            for (FocusListener li : focusListeners) {
                button.addFocusListener(li);
            }
            for (MouseListener li : mouseListeners) {
                button.addMouseListener(li);
            }
            GridData gdButton = new GridData(GridData.FILL_HORIZONTAL);
            gdButton.horizontalAlignment = SWT.CENTER;
            button.setLayoutData(gdButton);
            if (label != null) {
                label.dispose();
                label = null;
            }
        }
        // The selection is refreshed on every init, including for a reused button.
        button.setSelection(getSelectionFromItem());

        // An item with no value gets the current selection as its default: with no option value
        // the selection is false, so the default becomes the string false.
        if (item.getValue() == null) {
            item.setDefaultValue(getValue(button.getSelection()));
        }
    }

    /**
     * Without an option value, a Boolean is used as is, a String is true only when it reads true
     * ignoring case, and any other non-null value counts as selected. With an option value the
     * string forms are compared: option 2 and value 2 match, option 2 and value null do not.
     */
    private boolean getSelectionFromItem() {
        if (item.getOptionValue() == null) {
            if (item.getValue() instanceof Boolean) {
                return ((Boolean) item.getValue()).booleanValue();
            } else if (item.getValue() instanceof String) {
                return Boolean.valueOf((String) item.getValue());
            } else {
                return item.getValue() != null;
            }
        } else {
            final String optionString = item.getOptionValue()
                                            .toString();
            final String valueString = item.getValue() != null ? item.getValue()
                                                                     .toString() : null;
            return optionString.equals(valueString);
        }
    }

    /**
     * Gives the option's string form when the item has an option value, otherwise true or false
     * from the selection.
     */
    private String getValue(boolean selected) {
        if (item.getOptionValue() != null) {
            return item.getOptionValue()
                       .toString();

        } else {
            return String.valueOf(selected);
        }
    }

    @Override
    public boolean setFocus() {
        // Focus goes to the checkbox when one exists; a label-only part falls back to the
        // composite.
        if (null != button) {
            return button.setFocus();
        }
        return super.setFocus();
    }

    @Override
    public boolean forceFocus() {
        if (null != button) {
            return button.forceFocus();
        }
        return super.forceFocus();
    }

    private class CheckBoxListener implements SelectionListener {

        @Override
        public void widgetSelected(SelectionEvent event) {
            // Writes the new value string to the item, then returns keyboard focus to the
            // checkbox.
            item.update(getValue(button.getSelection()));
            button.setFocus();
        }

        @Override
        public void widgetDefaultSelected(SelectionEvent event) {
            // nothing to do
        }
    }

    @Override
    public void makeGuiEditable() {
        // Either the button or the label is null here, depending on the style last passed to init.
        super.makeGuiEditable(item, button, label);
    }
}
