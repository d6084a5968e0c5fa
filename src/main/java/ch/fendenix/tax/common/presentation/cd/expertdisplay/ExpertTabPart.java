/*
 * Builds a bordered tab folder for the expert display with a help tab, a message tab, a
 * translation tab when the ToolsEnabled setting is on, and a debug tab in development mode.
 * setContent passes the messages of an ExpertDisplayInfoDTO to the message tab and the display
 * name to the help tab, then picks the visible tab, leaving the selection alone while the
 * translation tab is open. The translation tab is refilled from the TranslationManager on every
 * setContent call.
 */
package ch.fendenix.tax.common.presentation.cd.expertdisplay;

import ch.fendenix.tax.common.presentation.cd.Messages;
import ch.fendenix.tax.common.presentation.cd.TaxmeController;
import ch.fendenix.tax.common.presentation.cd.parts.DebugPart;
import ch.fendenix.tax.common.presentation.cd.parts.HelpPart;
import ch.fendenix.tax.common.presentation.cd.parts.MessagePart;
import ch.fendenix.tax.common.presentation.cd.parts.TabPart;
import ch.fendenix.tax.common.presentation.cd.parts.TranslationPart;
import ch.fendenix.tax.common.presentation.cd.resourcetools.TranslationManager;
import ch.fendenix.tax.common.transfer.dto.ExpertDisplayInfoDTO;
import ch.fendenix.tax.common.transfer.dto.MessageItemDTO;

import java.util.Collection;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;

/**
 * TabPart to display one part for the content of the selected expert display.
 */

public class ExpertTabPart extends TabPart {

    /**
     * Indices follow the order in which the constructor adds items, so TAB_TRANSLATION points at
     * the translation tab only when tools are enabled.
     */
    public static final int TAB_HELP = 0;
    public static final int TAB_MSG = 1;
    public static final int TAB_TRANSLATION = 2;

    private final TabFolder tabFolder;

    private final MessagePart msgPart;
    private final TranslationPart translationPart;
    private final HelpPart helpPart;

    public ExpertTabPart(Composite parent) {
        super(parent, SWT.BORDER);

        this.setLayout(new FillLayout());
        tabFolder = new TabFolder(this, SWT.NONE);
        helpPart = new HelpPart(tabFolder);
        TabItem itemHelp = new TabItem(tabFolder, SWT.NONE);
        itemHelp.setData("label.tab.help");
        itemHelp.setText(Messages.configurableTranslate("label.tab.help"));
        itemHelp.setControl(helpPart);

        TabItem itemMsg = new TabItem(tabFolder, SWT.NONE);
        itemMsg.setText(Messages.configurableTranslate("label.tab.msg"));
        msgPart = new MessagePart(tabFolder);
        itemMsg.setControl(msgPart);

        if (toolsEnabled) {
            translationPart = new TranslationPart(tabFolder);
            TabItem itemTranslation = new TabItem(tabFolder, SWT.NONE);
            itemTranslation.setData("label.tab.translation");
            itemTranslation.setText(Messages.configurableTranslate("label.tab.translation"));
            itemTranslation.setControl(translationPart);
        } else {
            // Left null when tools are off; its only use, in setContent, is guarded by the same
            // toolsEnabled check.
            translationPart = null;
        }

        if (TaxmeController.isDevelopmentMode()) {
            DebugPart debugPart = new DebugPart(tabFolder);
            TabItem itemDebug = new TabItem(tabFolder, SWT.NONE);
            itemDebug.setData("label.tab.debug");
            itemDebug.setText(Messages.configurableTranslate("label.tab.debug"));
            itemDebug.setControl(debugPart);
            // The debug item is created last, so in development mode it has the highest index,
            // which setContent relies on when it selects getItemCount() - 1.
            TaxmeController.getInstance().setDebugPart(debugPart);
        }

    }

    /**
     * Ignores indices outside the current item count, e.g. TAB_TRANSLATION (2) when only the help
     * and message tabs exist, and skips the call when that tab is already selected.
     */
    public void setSelection(int tabNr) {
        if (tabNr >= 0 && tabNr < tabFolder.getItemCount()) {
            if (tabNr != tabFolder.getSelectionIndex()) {
                tabFolder.setSelection(tabNr);
            }
        }
    }

    /**
     * Supplies the help tab that TabPart updates in setFormShortHelpKey and setFieldShortHelpKey.
     */
    @Override
    protected HelpPart getHelpPart() {
        return helpPart;
    }



    public void setContent(ExpertDisplayInfoDTO dto) {
        if (dto != null) {
            Collection<MessageItemDTO> msgs = dto.getMessages();
            msgPart.setContent(dto.getMessages());
            // TabPart refreshes the help tab only when this name differs from the previous form
            // key.
            setFormShortHelpKey(dto.getName());
            if (tabFolder.getSelectionIndex() != TAB_TRANSLATION) {

                if (TaxmeController.isDevelopmentMode()) {
                    // Selects the debug tab, e.g. index 3 when tools are on and four tabs exist.
                    setSelection(tabFolder.getItemCount() -1);
                } else {
                    // Outside development mode, a DTO with e.g. two messages opens the message tab
                    // (1); a null or empty collection falls back to the help tab (0).
                    if (msgs != null && msgs.size() > 0) {
                        setSelection(TAB_MSG);
                    } else {
                        setSelection(TAB_HELP);
                    }
                }
            }
        }
        // Runs even for a null dto, so the translation map is refreshed on every call.
        if (toolsEnabled) {
            translationPart.setContent(TranslationManager.getInstance().getTranslationMap());
        }
    }


}
