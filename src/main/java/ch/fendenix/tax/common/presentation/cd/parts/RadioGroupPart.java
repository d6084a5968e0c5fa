package ch.fendenix.tax.common.presentation.cd.parts;

import ch.fendenix.tax.common.engine.wizarddisplay.DisplayItemUniqueID;
import ch.fendenix.tax.common.engine.wizarddisplay.items.Item;
import ch.fendenix.tax.common.presentation.cd.Messages;
import ch.fendenix.tax.common.presentation.cd.TaxmeController;
import ch.fendenix.tax.common.presentation.cd.items.IValueItem;
import ch.fendenix.tax.common.presentation.cd.util.ControlReuseUtil;
import ch.fendenix.tax.common.presentation.cd.util.ScrollingFocusListener;
import ch.fendenix.tax.common.presentation.cd.widgets.BorderedLabel;
import ch.fendenix.tax.common.presentation.cd.widgets.TaxmeButton;
import ch.fendenix.tax.common.presentation.cd.widgets.TaxmeCompositeValue;
import ch.fendenix.tax.common.transfer.dto.OptionItemDTO;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * The value part containing some radio buttons. The available options depend on the {@link
 * ch.fendenix.tax.common.transfer.dto.OptionItemDTO}.
 * The currently selected option is selected in the GUI.
 */
public class RadioGroupPart extends TaxmeCompositeValue {

    /**
     * Static, so every radio group in the application shares one scrolling focus listener
     * instance.
     */
    private static ScrollingFocusListener focusListener = new ScrollingFocusListener();

    private BorderedLabel text;

    private IValueItem item;

    /**
     * Helper to reuse the radio buttons of the options between init calls.
     */
    private final ControlReuseUtil controlReuseUtil = new ControlReuseUtil();

    /**
     * Listeners are kept here so that buttons created later by init get the same listeners as
     * buttons that already exist.
     */
    private final List<FocusListener> focusListeners = new ArrayList<>();

    private final List<MouseListener> mouseListeners = new ArrayList<>();

    private final List<TaxmeButton> buttons = new ArrayList<>();

    /**
     * Create a part with some radio buttons
     *
     * @param parent         parent
     * @param itemLayoutMode layout mode of the item. If this is HORIZONTAL, then the buttons will be rendered next
     *                       to each other. Otherwise, they will be rendered underneath each other.
     */
    public RadioGroupPart(@NonNull Composite parent, Item.@Nullable Layout itemLayoutMode) {
        super(parent, SWT.NONE);

        GridData gd = new GridData();
        gd.horizontalAlignment = SWT.FILL;
        gd.verticalAlignment = SWT.FILL;
        gd.grabExcessVerticalSpace = true;
        setLayoutData(gd);

        setLayout(new RowLayout(itemLayoutMode == Item.Layout.HORIZONTAL ? SWT.HORIZONTAL : SWT.VERTICAL));
    }

    /** {@inheritDoc} */
    @Override
    public void addFocusListener(FocusListener listener) {
        // The listener is not registered on the composite itself, only on the radio buttons.
        this.focusListeners.add(listener);
        for (TaxmeButton b : this.buttons) {
            b.addFocusListener(listener);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void removeFocusListener(FocusListener listener) {
        this.focusListeners.remove(listener);
        for (TaxmeButton b : this.buttons) {
            b.removeFocusListener(listener);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void addMouseListener(MouseListener listener) {
        super.addMouseListener(listener);
        this.mouseListeners.add(listener);
        for (TaxmeButton b : this.buttons) {
            b.addMouseListener(listener);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void removeMouseListener(MouseListener listener) {
        super.removeMouseListener(listener);
        this.mouseListeners.remove(listener);
        // The label never receives the mouse listeners added above, so this removal has no effect
        // on it.
        if (this.text != null) {
            this.text.removeMouseListener(listener);
        }
        for (TaxmeButton b : this.buttons) {
            b.removeMouseListener(listener);
        }
    }

    /**
     * {@inheritDoc}
     * The entries of the option items are displayed, which can be selected through the radio buttons
     */
    @Override
    public void init(IValueItem item) {
        this.item = item;

        // LAYOUTDATA
        GridData gd = (GridData) getLayoutData();
        // This assumes the layout data set in the constructor is still a GridData.
        gd.horizontalSpan = item.getColspan();

        this.setBackground(item.getBackgroundColor());

        this.buttons.clear();

        // STYLE_DISABLED and STYLE_LABEL show the value as a read-only label instead of radio
        // buttons; STYLE_TRANSPARENT shows disabled buttons.
        if (item.getStyle() == IValueItem.STYLE_DISABLED || item.getStyle() == IValueItem.STYLE_LABEL) {
            // Remove all TaxmeButtons
            this.controlReuseUtil.start();
            this.controlReuseUtil.end();

            if (this.text == null) {
                this.text = new BorderedLabel(this, SWT.NONE);
                this.text.addFocusListener(focusListener);
            }

            this.text.setFont(item.getFont());
            this.text.setText(item.getRenderedValue());
            this.text.setBackground(item.getBackgroundColor());
            this.text.setForeground(item.getForegroundColor());
        } else {
            // Dispose the BorderedLabel
            if (this.text != null) {
                this.text.dispose();
                this.text = null;
            }

            Locale locale = TaxmeController.getInstance().getLocale();

            Map<Object, OptionItemDTO> options = item.getOptionItems().getOptionItemsForLocale(locale);

            this.controlReuseUtil.start();
            for (OptionItemDTO optionItemDTO : options.values()) {
                // Buttons are keyed by option value, so an option that is kept between init calls
                // reuses its button, along with its listeners and focus state. Two options with
                // equal values share one key.
                DisplayItemUniqueID optionId =
                    new DisplayItemUniqueID(OptionItemDTO.class.getSimpleName(),
                        String.valueOf(optionItemDTO.getValue()));

                TaxmeButton button = (TaxmeButton) this.controlReuseUtil.getControl(optionId);
                // Listeners are attached only when a button is created; reused buttons already
                // have them.
                if (button == null) {
                    button = new TaxmeButton(this, SWT.RADIO);

                    this.controlReuseUtil.addControl(optionId, button);

                    RadioButtonListener li = new RadioButtonListener(button);
                    button.addSelectionListener(li);
                    button.addFocusListener(focusListener);

                    for (FocusListener fli : this.focusListeners) {
                        button.addFocusListener(fli);
                    }
                    for (MouseListener mli : this.mouseListeners) {
                        button.addMouseListener(mli);
                    }
                }

                String translated = null;
                if (optionItemDTO.isResourceKey()) {
                    translated =
                        Messages.configurableTranslate(optionItemDTO.getText().toString(), button, new Object[0]);
                } else {
                    translated = optionItemDTO.getText().toString();
                }

                button.setText(translated);
                // The selection is based on equals with the item value, so a null item value
                // selects only an option without a value.
                button.setSelection(Objects.equals(optionItemDTO.getValue(), item.getValue()));
                button.setEnabled(item.getStyle() != IValueItem.STYLE_TRANSPARENT);
                // The action listener reads the option from the button data, so the data must be
                // set on every init, including for reused buttons.
                button.setData(optionItemDTO);
                button.setBackground(item.getBackgroundColor());
                button.setForeground(item.getForegroundColor());
                button.setFont(item.getFont());
                this.buttons.add(button);
            }
            this.controlReuseUtil.end();
        }
    }

    private class RadioButtonListener implements SelectionListener {

        private final TaxmeButton button;

        public RadioButtonListener(TaxmeButton button) {
            this.button = button;
        }

        public void widgetDefaultSelected(SelectionEvent ev) {
            // Nothing to do
        }

        /**
         * SWT also sends this event to the button that loses its selection; that button is
         * skipped, so only the newly selected option updates the item.
         */
        public void widgetSelected(SelectionEvent ev) {
            if (!this.button.getSelection()) {
                return;
            }
            OptionItemDTO value = (OptionItemDTO) this.button.getData();
            if (value.getValue() != null) {
                if (!value.getValue().equals(RadioGroupPart.this.item.getValue())) {
                    // The value is passed as a string through toString, not as the option object.
                    RadioGroupPart.this.item.update(value.getValue().toString());
                }
            } else if (RadioGroupPart.this.item.getValue() != null) {
                // A null option clears the value, but only if a value is currently set.
                RadioGroupPart.this.item.update(null);
            }
        }
    }

    /**
     * {@inheritDoc}
     * Only focuses this part if its data item has a value.
     * Returns false if the component could not be focused.
     */
    @Override
    public boolean setFocus() {
        IValueItem item = this.item;
        if (item != null && item.getValue() != null) {
            return super.setFocus();
        }
        return false;
    }

    /**
     * Make this Gui elements editable.
     */
    @Override
    public void makeGuiEditable() { // NOSONAR only abstract definition
        // nothing to do here.
    }

}
