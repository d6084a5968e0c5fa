package ch.fendenix.tax.common.presentation.cd.widgets;

public class TableColumn extends org.eclipse.swt.widgets.TableColumn {

    public TableColumn(org.eclipse.swt.widgets.Table parent, int style) {
        super(parent, style);
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.widgets.Widget#checkSubclass() */
    @Override
    protected void checkSubclass() {
        // Disable the check that prevents subclassing of SWT components
    }

    @Override
    public void setWidth(int newWidth) {
        // Skip the call when the width is unchanged, so no resize work is done.
        if (getWidth() != newWidth) {
            super.setWidth(newWidth);
        }
    }
}
