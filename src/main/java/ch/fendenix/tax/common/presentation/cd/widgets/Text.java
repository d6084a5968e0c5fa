package ch.fendenix.tax.common.presentation.cd.widgets;

import ch.fendenix.tax.common.presentation.cd.util.GuiUtil;
import ch.fendenix.tax.common.presentation.cd.util.OsSupport;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;

/**
 * Text field whose setters skip the native call when the value is unchanged; on MacOS a null
 * background becomes white.
 */
public class Text extends org.eclipse.swt.widgets.Text {
    /**
     * False until the first setBackground call; only later calls compare against the current
     * colour.
     */
    boolean backgroundSet = false;

    public Text(Composite parent, int style) {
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
        if (enabled != isEnabled()) {
            super.setEnabled(enabled);
        }
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.widgets.Text#setEditable(boolean) */
    @Override
    public void setEditable(boolean editable) {
        // Only change editability when it differs from the current state.
        if (editable != getEditable()) {
            super.setEditable(editable);
        }
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.widgets.Widget#setFont(org.eclipse.swt.graphics.Font)
     */
    @Override
    public void setFont(Font font) {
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
        // unter MacOS wird statt NULL explizit Weiss gesetzt
        if (OsSupport.isMacOs() && col == null) {
            // The replacement happens before the comparison, so null and white count as equal on
            // MacOS.
            col = GuiUtil.getColorRegistry().get(GuiUtil.COLOR_WHITE);
        }
        // The first call always goes through, even if getBackground() already reports an equal
        // colour.
        if (!backgroundSet || !WidgetsUtil.equals(getBackground(), col)) {
            super.setBackground(col);
            backgroundSet = true;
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
