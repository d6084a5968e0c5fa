package ch.fendenix.tax.common.presentation.cd.parts;

import ch.fendenix.tax.common.presentation.cd.TaxmeConfig;
import ch.fendenix.tax.common.presentation.cd.widgets.TaxmeComposite;

import org.eclipse.swt.widgets.Composite;

/**
 * Superclass for Tab-Parts with Help-Part
 */

public abstract class TabPart extends TaxmeComposite {

    /**
     * Read once per instance at construction, which decides whether the translation tab and part
     * exist.
     */
    protected final boolean toolsEnabled = TaxmeConfig.getBoolean("ToolsEnabled");

    /**
     * Starts empty so that the first non-empty form key counts as a change. Calling with a null
     * key throws from equals.
     */
    private String formShortHelpKey = "";

    public TabPart(Composite parent, int style) {
        super(parent, style);
    }

    /**
     * Shows the short help for the given field key together with the current form help key
     */
    public void setFieldShortHelpKey(String key) {
        // Passes the current form key along, so the field help is shown in the context of the form
        // last set.
        getHelpPart().setContent(key, formShortHelpKey);
    }

    /**
     * Returns the help part of this tab part
     */
    protected abstract HelpPart getHelpPart();

    /**
     * The help part is only updated when the form key actually changes, so repeated calls for the
     * same form keep the field help shown.
     */
    protected void setFormShortHelpKey(String newShortHelpKey) {
        if (!newShortHelpKey.equals(formShortHelpKey)) {
            getHelpPart().setContent(newShortHelpKey);
            formShortHelpKey = newShortHelpKey;
        }
    }
}
