package ch.fendenix.tax.common.presentation.cd.widgets;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;

/**
 * Button whose setters skip the native call when the new value equals the current one.
 */
public class Button extends org.eclipse.swt.widgets.Button {
    public Button(org.eclipse.swt.widgets.Composite parent, int style) {
        super(parent, style);
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.widgets.Widget#checkSubclass() */
    @Override
    protected void checkSubclass() {
        // Disable the check that prevents subclassing of SWT components
    }

    @Override
    public void setText(String newText) {
        // Texts are compared with WidgetsUtil.equals; an unchanged text triggers no update.
        if (!WidgetsUtil.equals(getText(), newText)) {
            super.setText(newText);
        }
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.widgets.Control#setToolTipText(java.lang.String) */
    @Override
    public void setToolTipText(String newText) {
        if (!WidgetsUtil.equals(getToolTipText(), newText)) {
            super.setToolTipText(newText);
        }
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.widgets.Control#setEnabled(boolean) */
    @Override
    public void setEnabled(boolean enabled) {
        // Only toggle when the state really changes, so repeated calls cost nothing.
        if (enabled != isEnabled()) {
            super.setEnabled(enabled);
        }
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.widgets.Button#setSelection(boolean) */
    @Override
    public void setSelection(boolean selection) {
        // Setting the same selection again is a no-op.
        if (selection != getSelection()) {
            super.setSelection(selection);
        }
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.widgets.Widget#setFont(org.eclipse.swt.graphics.Font)
     */
    @Override
    public void setFont(Font font) {
        // Fonts and colours are compared with WidgetsUtil.equals before being passed on.
        if (!WidgetsUtil.equals(getFont(), font)) {
            super.setFont(font);
        }
    }

    /* (non-Javadoc)
     * @see
    org.eclipse.swt.widgets.Control#setBackground(org.eclipse.swt.graphics
    .Color) */
    @Override
    public void setBackground(Color col) {
        if (!WidgetsUtil.equals(getBackground(), col)) {
            super.setBackground(col);
        }
    }

    /* (non-Javadoc)
     * @see
    org.eclipse.swt.widgets.Control#setForeground(org.eclipse.swt.graphics
    .Color) */
    @Override
    public void setForeground(Color col) {
        if (!WidgetsUtil.equals(getForeground(), col)) {
            super.setForeground(col);
        }
    }
}
