/*
 * Wraps one SWT Label in a composite whose GridLayout margins leave a border of its own background
 * around the label. The composite's own grid data fills its cell and either grabs spare width or
 * is held to a fixed width. Text, font, foreground and alignment go to the nested label and are
 * skipped when the value is unchanged. Layout data and data are routed to the label as well, and
 * the composite refuses focus.
 */
package ch.fendenix.tax.common.presentation.cd.widgets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class BorderedLabel extends TaxmeComposite
{
    private Label                    label         = null;
    private boolean                  backgroundSet = false;

    // ////////////////////////////////////////////////////
    // construction
    // ////////////////////////////////////////////////////

    public BorderedLabel(Composite parent, int marginWidth, int marginHeight, int horizontalSpan,
        Integer size, int style)
    {
        super(parent, SWT.NONE);

        GridLayout gl = new GridLayout();
        gl.marginWidth = marginWidth;
        gl.marginHeight = marginHeight;
        super.setLayout(gl);

        GridData gd = new GridData();
        gd.horizontalAlignment = GridData.FILL;
        gd.verticalAlignment = GridData.FILL;
        gd.grabExcessVerticalSpace = false;
        gd.horizontalSpan = horizontalSpan;
        // Without a size the composite grows with spare width; with one it is fixed, e.g. size 200
        // gives widthHint 200 and an initial size of 200 by 0.
        if (size == null)
        {
            gd.grabExcessHorizontalSpace = true;
        } else
        {
            gd.grabExcessHorizontalSpace = false;
            gd.widthHint = size.intValue();
            super.setSize(size.intValue(), 0);
        }
        // Goes through super because setLayoutData below is overridden to reach the label, so this
        // is the only place the composite's own grid data is set.
        super.setLayoutData(gd);

        label = new Label(this, style);
        label.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

    }

    public BorderedLabel(TaxmeComposite parent, int style)
    {
        // No margins, no span and a width that grows with the parent.
        this(parent, 0, 0, 0, null, style);
    }

    /**
     * Layout data from callers applies to the nested label inside the bordered composite, not to
     * the composite's cell in its parent.
     */
    @Override
    public void setLayoutData(Object arg0)
    {
        label.setLayoutData(arg0);
    }

    // ////////////////////////////////////////////////////
    // methoden
    // ////////////////////////////////////////////////////

    public void setText(String text)
    {
        // The label is only touched when the text differs, so repeated calls with the same text
        // cause no update.
        if (!WidgetsUtil.equals(label.getText(), text))
        {
            label.setText(text);
        }
    }

    @Override
    public void setFont(Font font)
    {
        if (!WidgetsUtil.equals(label.getFont(), font))
        {
            label.setFont(font);
        }
    }

    @Override
    public void setBackground(Color col)
    {
        // The flag forces the first call through even when both colors already match. After that
        // the color is applied whenever the composite or the label differs, and always to both so
        // the border and label stay alike.
        if (!backgroundSet || !WidgetsUtil.equals(getBackground(), col)
            || !WidgetsUtil.equals(label.getBackground(), col))
        {
            super.setBackground(col);
            label.setBackground(col);
            backgroundSet = true;
        }
    }

    @Override
    public void setForeground(Color col)
    {
        if (!WidgetsUtil.equals(label.getForeground(), col))
        {
            label.setForeground(col);
        }
    }

    @Override
    public void setData(Object arg0) {
        // Only the label's data is set; getData on the composite still returns the composite's own
        // data.
        label.setData(arg0);
    }

    @Override
    public boolean setFocus() {
        // Always false, so neither this composite nor its label can be focused through it.
        return false;
    }

    @Override
    public boolean forceFocus() {
        return false;
    }

    public Label getNestedLabel()
    {
        return label;
    }

    public void setAlignment(String align)
    {
        // Matching ignores case, so "Center" works; any other word, null included, leaves the
        // alignment as it is.
        if ("left".equalsIgnoreCase(align))
        {
            setAlignment(SWT.LEFT);
        } else if ("center".equalsIgnoreCase(align))
        {
            setAlignment(SWT.CENTER);
        } else if ("right".equalsIgnoreCase(align))
        {
            setAlignment(SWT.RIGHT);
        }
    }

    public void setAlignment(int align)
    {
        // The label is only changed when the alignment differs.
        if (label.getAlignment() != align)
        {
            label.setAlignment(align);
        }
    }

}
