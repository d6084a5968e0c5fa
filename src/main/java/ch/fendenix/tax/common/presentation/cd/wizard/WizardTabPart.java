/*
 * Builds a bordered tab folder for one wizard page, using the normal font from the GUI font
 * registry, with a help tab, a message tab, a translation tab when ToolsEnabled is set, and a
 * debug tab in development mode. setContent takes a form item, lets WizardDisplayInfoDTO collect
 * its messages, shows them in the message tab, passes the form name to the inherited help-key
 * logic, refreshes the translation map, and finally chooses the visible tab. Tab indices are fixed
 * by the order of creation in the constructor, and both the TAB_ constants and the last-index
 * debug selection depend on that order.
 */
package ch.fendenix.tax.common.presentation.cd.wizard;

import ch.fendenix.tax.common.presentation.cd.Messages;
import ch.fendenix.tax.common.presentation.cd.TaxmeController;
import ch.fendenix.tax.common.presentation.cd.parts.DebugPart;
import ch.fendenix.tax.common.presentation.cd.parts.HelpPart;
import ch.fendenix.tax.common.presentation.cd.parts.MessagePart;
import ch.fendenix.tax.common.presentation.cd.parts.TabPart;
import ch.fendenix.tax.common.presentation.cd.parts.TranslationPart;
import ch.fendenix.tax.common.presentation.cd.resourcetools.TranslationManager;
import ch.fendenix.tax.common.presentation.cd.util.GuiUtil;
import ch.fendenix.tax.common.transfer.dto.MessageItemDTO;
import ch.fendenix.tax.common.transfer.dto.WizardDisplayInfoDTO;

import java.util.Collection;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;

/**
 * TabPart to display one part for the content of the selected wizard page.
 */

public class WizardTabPart extends TabPart {

    /**
     * Indices match creation order; TAB_TRANSLATION refers to the translation tab only when tools
     * are enabled.
     */
    public static final int TAB_HELP = 0;
    public static final int TAB_MSG = 1;
    public static final int TAB_TRANSLATION = 2;

    private final TabFolder tabFolder;

    private final HelpPart helpPart;
    private final MessagePart msgPart;
    private final TranslationPart translationPart;

    public WizardTabPart(Composite parent) {
        super(parent, SWT.BORDER);

        this.setLayout(new FillLayout());
        tabFolder = new TabFolder(this, SWT.NONE);
        // generell font für alle tabs des tabbordes
        tabFolder.setFont(GuiUtil.getFontRegistry().get("font.normal"));
        helpPart = new HelpPart(tabFolder);
        TabItem itemHelp = new TabItem(tabFolder, SWT.NONE);
        itemHelp.setData("label.tab.help");
        itemHelp.setText(Messages.configurableTranslate("label.tab.help"));
        itemHelp.setControl(helpPart);

        msgPart = new MessagePart(tabFolder);
        TabItem itemMsg = new TabItem(tabFolder, SWT.NONE);
        itemMsg.setData("label.tab.msg");
        itemMsg.setText(Messages.configurableTranslate("label.tab.msg"));
        itemMsg.setControl(msgPart);

        if (toolsEnabled) {
            translationPart = new TranslationPart(tabFolder);
            TabItem itemTranslation = new TabItem(tabFolder, SWT.NONE);
            itemTranslation.setData("label.tab.translation");
            itemTranslation.setText(Messages.configurableTranslate("label.tab.translation"));
            itemTranslation.setControl(translationPart);
        } else {
            // Stays null without tools; setContent touches it only under the same toolsEnabled
            // check.
            translationPart = null;
        }

        if (TaxmeController.isDevelopmentMode()) {
            DebugPart debugPart = new DebugPart(tabFolder);
            TabItem itemDebug = new TabItem(tabFolder, SWT.NONE);
            itemDebug.setData("label.tab.debug");
            itemDebug.setText(Messages.configurableTranslate("label.tab.debug"));
            itemDebug.setControl(debugPart);
            // Registers this debug tab with the controller singleton; it is the last item created,
            // which is why setContent selects getItemCount() - 1 for it.
            TaxmeController.getInstance().setDebugPart(debugPart);
        }
    }

    /**
     * Out-of-range indices are ignored, e.g. TAB_TRANSLATION (2) with only two tabs, and
     * reselecting the current tab is skipped.
     */
    public void setSelection(int tabNr) {
        if (tabNr >= 0 && tabNr < tabFolder.getItemCount()) {
            if (tabNr != tabFolder.getSelectionIndex()) {
                tabFolder.setSelection(tabNr);
            }
        }
    }

    /**
     * Declared public, widening TabPart's protected abstract method, so callers outside the class
     * hierarchy can reach the help tab.
     */
    @Override
    public HelpPart getHelpPart() {
        return helpPart;
    }

    public void setContent(WizardDisplayInfoDTO.FormItemDTO dto) {

        // A null form item changes nothing, not even the translation tab.
        if (dto == null) {
            return;
        }

        // collect all messages that belong to this form
        WizardDisplayInfoDTO.collectMessagesOnWizardDisplayForm(dto);

        // Read only after the static collecting call above, so both msgPart and the tab choice
        // below use the messages as they stand after that call.
        Collection<MessageItemDTO> msgs = dto.getMessages();
        msgPart.setContent(dto.getMessages());
        // TabPart pushes the name to the help tab only when it differs from the last form key, so
        // reloading the same form keeps whatever help is currently shown.
        setFormShortHelpKey(dto.getName());
        // Refreshed before the tab choice, whichever tab is visible.
        if (toolsEnabled) {
            translationPart.setContent(TranslationManager.getInstance().getTranslationMap());
        }

        if (tabFolder.getSelectionIndex() != TAB_TRANSLATION) {
            // do only change tab when not on translation-tab (otherwise if a value is changed the translation tab
            // loses focus)
            if (TaxmeController.isDevelopmentMode()) {
                // In development mode the selection always ends on the debug tab, e.g. index 3
                // with four tabs, or 2 when tools are off.
                setSelection(tabFolder.getItemCount() -1);
            } else {
                // One or more messages select the message tab (1); a null or empty collection
                // selects the help tab (0).
                if (msgs != null && msgs.size() > 0) {
                    setSelection(TAB_MSG);
                } else {
                    setSelection(TAB_HELP);
                }
            }
        }
    }
}
