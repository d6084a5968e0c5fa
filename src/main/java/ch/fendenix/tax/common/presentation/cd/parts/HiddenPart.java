package ch.fendenix.tax.common.presentation.cd.parts;

import ch.fendenix.tax.common.presentation.cd.items.IValueItem;
import ch.fendenix.tax.common.presentation.cd.util.GuiUtil;
import ch.fendenix.tax.common.presentation.cd.widgets.TaxmeCompositeValue;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;

/**
 * Part used to control invisibility.
 */
public class HiddenPart extends TaxmeCompositeValue {

    /**
     * Create an empty part
     * @param parent the parent composite to add it to
     */
    public HiddenPart(Composite parent) {
        super(parent, SWT.NONE);

        // A zero size and zero hints keep the invisible part from taking space in a grid layout;
        // setVisible alone would still leave its cell reserved.
        setSize(0, 0);

        setBackground(GuiUtil.getColorRegistry().get(GuiUtil.COLOR_WHITE));

        setVisible(false);
        GridData gd = new GridData();
        gd.widthHint = 0;
        gd.heightHint = 0;
        setLayoutData(gd);
    }

    /** {@inheritDoc} */
    @Override
    public void init(IValueItem element) {
        // nothing to do
    }

    /** {@inheritDoc} */
    @Override
    public void makeGuiEditable() {
        // nothing to do
    }
}
