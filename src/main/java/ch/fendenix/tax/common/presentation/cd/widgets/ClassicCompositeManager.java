/*
 * Builds the main window: a horizontal sash with the navigation part on the left and a vertical
 * sash on the right holding the content part above a tab folder. The folder holds help and message
 * tabs, plus translation and debug tabs when enabled. The mode picks the expert or wizard
 * navigation and content classes. Sash weights are read from TaxmeConfig under keys made of a
 * prefix, the mode id and an index. saveConfiguration writes them back, while resizeToDefault
 * removes them and applies whatever the config then returns.
 */
package ch.fendenix.tax.common.presentation.cd.widgets;

import ch.fendenix.tax.common.presentation.cd.Messages;
import ch.fendenix.tax.common.presentation.cd.TaxmeConfig;
import ch.fendenix.tax.common.presentation.cd.TaxmeController;
import ch.fendenix.tax.common.presentation.cd.expertdisplay.ExpertContentPart;
import ch.fendenix.tax.common.presentation.cd.expertdisplay.ExpertNavigationPart;
import ch.fendenix.tax.common.presentation.cd.parts.DebugPart;
import ch.fendenix.tax.common.presentation.cd.parts.HelpPart;
import ch.fendenix.tax.common.presentation.cd.parts.MessagePart;
import ch.fendenix.tax.common.presentation.cd.parts.TranslationPart;
import ch.fendenix.tax.common.presentation.cd.util.GuiUtil;
import ch.fendenix.tax.common.presentation.cd.wizard.WizardContentPart;
import ch.fendenix.tax.common.presentation.cd.wizard.WizardNavigationPart;
import ch.fendenix.tax.common.presentation.common.Mode;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;

/**
 * Mit Doco Panel...
 *
 */
public class ClassicCompositeManager extends TaxmeCompositeManager
{

    // ////////////////////////////////////////////////////////////////////////
    // private fields
    // ////////////////////////////////////////////////////////////////////////

    private SashForm sashFormHorizontal;
    private SashForm sashFormVertical;

    /**
     * helpTab exists only with short help enabled, and debugTab only in development mode.
     */
    private TabFolder tabFolder;
    private TabItem   helpTab;
    private TabItem   messageTab;
    private TabItem   debugTab;

    /**
     * Full keys are prefix, mode id and index, e.g. WINDOW_SASHWEIGHTS1 + mode id + ".0" for the
     * navigation width.
     */
    public static final String WINDOW_SASHWEIGHTS1 = "window.sashweights1.";
    public static final String WINDOW_SASHWEIGHTS2 = "window.sashweights2.";

    @Override
    protected void setupContentInternal(@NonNull Composite parent)
    {
        // ganzes Layout
        // @formatter:off
        //
        //   +--------------+------------+
        //   |              |            |
        //   +--------------+------------+
        //
        // @formatter:on
        sashFormHorizontal = new SashForm(parent, SWT.HORIZONTAL);
        // Children are created in order, navigation first and then the vertical sash, which fixes
        // weight index 0 and 1.
        sashFormHorizontal.setLayout(new FillLayout());

        Mode mode = TaxmeController.getInstance().getMode();

        // linkes layout
        if (mode == Mode.EXPERT)
        {
            navigationPart = new ExpertNavigationPart(sashFormHorizontal);
        } else {
            navigationPart = new WizardNavigationPart(sashFormHorizontal);
        }

        // rechtes layout
        // @formatter:off
        //
        //    +---------+
        //    |         |
        //    +---------+
        //    |         |
        //    +---------+
        //
        // @formatter:on
        sashFormVertical = new SashForm(sashFormHorizontal, SWT.VERTICAL | SWT.HORIZONTAL);
        sashFormVertical.setLayout(new FillLayout());

        if (mode == Mode.EXPERT)
        {
            contentPart = new ExpertContentPart(sashFormVertical);
        } else {
            contentPart = new WizardContentPart(sashFormVertical);
        }

        // Second child of the vertical sash, so it sits below the content part and takes weight
        // index 1.
        Composite tabPart = new Composite(sashFormVertical, SWT.BORDER);
        tabPart.setLayout(new FillLayout());
        tabFolder = new TabFolder(tabPart, SWT.NULL);
        tabFolder.setFont(GuiUtil.getFontRegistry().get("font.normal"));

        // Tabs appear in creation order: help, messages, translation, debug.
        buildHelp();

        messageTab = new TabItem(tabFolder, SWT.NONE);
        messageTab.setText(Messages.configurableTranslate("label.tab.msg"));
        messagePart = new MessagePart(tabFolder);
        messageTab.setControl(messagePart);

        // Translation tab only when the ToolsEnabled flag is set in the config.
        if (TaxmeConfig.getBoolean("ToolsEnabled"))
        {
            translationPart = new TranslationPart(tabFolder);
            TabItem itemTranslation = new TabItem(tabFolder, SWT.NONE);
            itemTranslation.setData("label.tab.translation");
            itemTranslation.setText(Messages.configurableTranslate("label.tab.translation"));
            itemTranslation.setControl(translationPart);
        }

        if (TaxmeController.isDevelopmentMode())
        {
            debugPart = new DebugPart(tabFolder);
            debugTab = new TabItem(tabFolder, SWT.NONE);
            debugTab.setData("label.tab.debug");
            debugTab.setText(Messages.configurableTranslate("label.tab.debug"));
            debugTab.setControl(debugPart);

            // The controller also gets the debug part, not just the tab folder.
            TaxmeController.getInstance().setDebugPart(debugPart);
        }

        // Weights are set last because SashForm needs one weight per child, and both sashes have
        // exactly two children only at this point.
        sashFormHorizontal.setWeights(getSashWeightsHorizontal(mode));
        sashFormVertical.setWeights(getSashWeightsVertical(mode));
    }

    protected void buildHelp()
    {
        // Without short help no tab is created and helpTab stays null.
        if (super.isShortHelpEnabled())
        {
            helpPart = new HelpPart(tabFolder);
            helpTab = new TabItem(tabFolder, SWT.NONE);
            helpTab.setData("label.tab.help");
            helpTab.setText(Messages.translate("label.tab.help"));
            helpTab.setControl(helpPart);
        }
    }

    @Override
    public void setExtraPanelVisible(boolean extraPanelVisible) {
        // The vertical sash exists only after setup, so this must come after it.
        checkSetupDone();
        if (extraPanelVisible) {
            // Null shows both content and tab folder; maximizing the content part hides the tab
            // folder.
            sashFormVertical.setMaximizedControl(null);
        } else {
            sashFormVertical.setMaximizedControl(contentPart);
        }
    }

    @Override
    public void bringHelpPart() {
        // Guarded because helpTab is only created when short help is enabled.
        if (super.isShortHelpEnabled()) {
            tabFolder.setSelection(helpTab);
        }
    }

    @Override
    public void bringMessagePart() {
        tabFolder.setSelection(messageTab);
    }

    @Override
    public void bringDebugPart() {
        tabFolder.setSelection(debugTab);
    }

    @Override
    protected void disposeCompositesInternal()
    {
        // Disposing the outer sash also disposes every child control, including the parts and the
        // tab folder.
        sashFormHorizontal.dispose();
    }

    @Override
    public void resizeToDefault()
    {
        Mode mode = TaxmeController.getInstance().getMode();
        // Only the current mode's keys are removed; the other mode keeps its stored weights.
        TaxmeConfig.remove(WINDOW_SASHWEIGHTS1 + mode.getId() + ".0");
        TaxmeConfig.remove(WINDOW_SASHWEIGHTS1 + mode.getId() + ".1");
        TaxmeConfig.remove(WINDOW_SASHWEIGHTS2 + mode.getId() + ".0");
        TaxmeConfig.remove(WINDOW_SASHWEIGHTS2 + mode.getId() + ".1");

        // Before setup only the stored values are cleared, and the next setup reads the defaults
        // from the config.
        if (isSetupDone()) {
            sashFormHorizontal.setWeights(getSashWeightsHorizontal(mode));
            sashFormVertical.setWeights(getSashWeightsVertical(mode));
        }
    }

    @Override
    public void saveConfiguration()
    {
        Mode mode = TaxmeController.getInstance().getMode();
        // Skipped when setup never ran or the widgets are already disposed.
        if (sashFormHorizontal != null && !sashFormHorizontal.isDisposed())
        {
            int[] sashWeightsHorizontal = sashFormHorizontal.getWeights();
            if (sashWeightsHorizontal.length >= 2)
            {
                for (int i = 0; i < sashWeightsHorizontal.length; i++)
                {
                    // ein Gewicht von 0 wird als 120 gespeichert
                    if (sashWeightsHorizontal[i] == 0) {
                        sashWeightsHorizontal[i] = 120;
                    }
                    TaxmeConfig.setValue(WINDOW_SASHWEIGHTS1 + mode.getId() + "." + i,
                            sashWeightsHorizontal[i]);
                }
            }
        }

        if (sashFormVertical != null && !sashFormVertical.isDisposed())
        {
            // Vertical weights are saved as they are, zeros included.
            int[] sashWeightsVertical = sashFormVertical.getWeights();
            if (sashWeightsVertical.length >= 2)
            {
                for (int i = 0; i < sashWeightsVertical.length; i++)
                {
                    TaxmeConfig.setValue(WINDOW_SASHWEIGHTS2 + mode.getId() + "." + i,
                            sashWeightsVertical[i]);
                }
            }
        }
    }

    private int[] getSashWeightsHorizontal(Mode mode)
    {
        return new int[] { TaxmeConfig.getInt(WINDOW_SASHWEIGHTS1 + mode.getId() + ".0"),
                           TaxmeConfig.getInt(WINDOW_SASHWEIGHTS1 + mode.getId() + ".1") };
    }

    private int[] getSashWeightsVertical(Mode mode)
    {
        return new int[] { TaxmeConfig.getInt(WINDOW_SASHWEIGHTS2 + mode.getId() + ".0"),
                           TaxmeConfig.getInt(WINDOW_SASHWEIGHTS2 + mode.getId() + ".1") };
    }

}
