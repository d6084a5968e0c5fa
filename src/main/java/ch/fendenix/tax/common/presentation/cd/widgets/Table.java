package ch.fendenix.tax.common.presentation.cd.widgets;

import ch.fendenix.tax.common.presentation.cd.util.OsSupport;

import org.eclipse.swt.graphics.Point;

/**
 * Table that computes its own preferred height on Linux.
 */
public class Table extends org.eclipse.swt.widgets.Table {

    public Table(Composite parent, int style) {
        super(parent, style);
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.widgets.Widget#checkSubclass() */
    @Override
    protected void checkSubclass() {
        // Disable the check that prevents subclassing of SWT components
    }

    /**
     * Unter Linux wird die Höhe aus der Header-Höhe und den Zeilenhöhen (plus eine
     * zusätzliche Zeile) selbst berechnet.
     *
     * @see org.eclipse.swt.widgets.Table#computeSize(int, int, boolean)
     */
    @Override
    public Point computeSize(int widthHint, int heightHint, boolean changed) {
        Point pnt = super.computeSize(widthHint, heightHint, changed);
        // Only the height is replaced; the width from super.computeSize is kept, and heightHint is
        // ignored here.
        if (OsSupport.isLinuxOs()) {
            int height = this.getHeaderHeight();
            // Example: header 20, item height 18 and 3 items give 20 + (18 + 2) * (3 + 1) = 100.
            height += (this.getItemHeight() + 2) * (this.getItemCount() + 1);
            pnt.y = height;
        }
        return pnt;
    }
}
