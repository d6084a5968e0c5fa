/*
 * Builds the SWT controls of one wizard form page: a white, single-column grid, then the form
 * header, then one control per child item of the form DTO. setContent creates a ControlPanelHolder
 * for this composite, and each item is matched by its DTO type to a static builder. That builder
 * is given the item through init and handed with the holder to the shared director. Builders and
 * director are static and so shared by every instance, and each init is directly followed by its
 * build.
 */
package ch.fendenix.tax.common.presentation.cd.wizard;

import ch.fendenix.tax.common.presentation.cd.builders.ControlPanelHolder;
import ch.fendenix.tax.common.presentation.cd.builders.Director;
import ch.fendenix.tax.common.presentation.cd.builders.IControlBuilder;
import ch.fendenix.tax.common.presentation.cd.builders.wizard.WButtonBuilder;
import ch.fendenix.tax.common.presentation.cd.builders.wizard.WEmptyLineBuilder;
import ch.fendenix.tax.common.presentation.cd.builders.wizard.WFormHeaderBuilder;
import ch.fendenix.tax.common.presentation.cd.builders.wizard.WFormLabelBuilder;
import ch.fendenix.tax.common.presentation.cd.builders.wizard.WSectionBuilder;
import ch.fendenix.tax.common.presentation.cd.builders.wizard.WTableBuilder;
import ch.fendenix.tax.common.presentation.cd.util.ControlReuseUtil;
import ch.fendenix.tax.common.presentation.cd.util.GuiUtil;
import ch.fendenix.tax.common.presentation.cd.widgets.TaxmeComposite;
import ch.fendenix.tax.common.transfer.dto.WizardDisplayInfoDTO;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WizardFormDataPart extends TaxmeComposite {

    private static final Logger LOG = LoggerFactory.getLogger(WizardFormDataPart.class);

    // Geteilte Builder-Instanzen (statisch) für alle Wizard-Seiten
    private static final Director             director           = new Director();

    private static final WFormHeaderBuilder   formHeaderBuilder  = new WFormHeaderBuilder();
    private static final WButtonBuilder buttonBuilder      = new WButtonBuilder();
    private static final WTableBuilder        tableBuilder       = new WTableBuilder();
    private static final WSectionBuilder      sectionBuilder     = new WSectionBuilder();
    private static final WFormLabelBuilder  formLabelBuilder = new WFormLabelBuilder();
    private static final WEmptyLineBuilder emptyLineBuilder = new WEmptyLineBuilder();
    /**
     * Replaced on every setContent call and passed on by buildControl, so items can only be built
     * after setContent has created it.
     */
    private ControlPanelHolder controlPanelHolder;

    public WizardFormDataPart(Composite parent) {
        super(parent, SWT.NONE);
        setBackground(GuiUtil.getColorRegistry().get(GuiUtil.COLOR_WHITE));

        // A single column of equal width, so each control built onto this composite takes its own
        // row, in creation order.
        GridLayout gridLayout = new GridLayout(1, true);
        gridLayout.horizontalSpacing = 2;
        gridLayout.verticalSpacing = 2;
        gridLayout.marginWidth = 5;
        setLayout(gridLayout);
    }

    public void setContent(WizardDisplayInfoDTO wizardDisplayInfoDTO, boolean reuse, ControlReuseUtil controlReuseUtil) {
        WizardDisplayInfoDTO.FormItemDTO formItemDTO = wizardDisplayInfoDTO.getFormItemDTO();

        // A fresh holder for each call; the header is built before the loop, so it comes ahead of
        // all child items.
        controlPanelHolder = new ControlPanelHolder(this, controlReuseUtil);
        formHeaderBuilder.init(formItemDTO);
        buildControl(formHeaderBuilder);

        for (WizardDisplayInfoDTO.AbstractItemDTO child : formItemDTO.getChildren()) {
            generateItem(child, reuse);
        }
    }

    private void generateItem(WizardDisplayInfoDTO.AbstractItemDTO item, boolean reuse) {
        // Kommt ein neuer Typ hinzu muss hier ein neuer Builder verwendet werden

        if (item instanceof WizardDisplayInfoDTO.LabelItemDTO) {
            formLabelBuilder.init((WizardDisplayInfoDTO.LabelItemDTO) item);
            buildControl(formLabelBuilder);
        } else if (item instanceof WizardDisplayInfoDTO.BRItemDTO && !reuse) {
            emptyLineBuilder.init();
            buildControl(emptyLineBuilder);
        } else if (item instanceof WizardDisplayInfoDTO.TableItemDTO) {
            tableBuilder.init((WizardDisplayInfoDTO.TableItemDTO) item, null);
            buildControl(tableBuilder);
        } else if (item instanceof WizardDisplayInfoDTO.ButtonDTO) {
            buttonBuilder.init((WizardDisplayInfoDTO.ButtonDTO) item);
            buildControl(buttonBuilder);
        } else if (item instanceof WizardDisplayInfoDTO.SectionItemDTO) {
            sectionBuilder.init((WizardDisplayInfoDTO.SectionItemDTO) item);
            buildControl(sectionBuilder);
        } else {
            // Any other item type produces no control, and the loop in setContent carries on with
            // the next child.
            LOG.warn("undefined formChild: " + item.getClass());
        }
    }

    /**
     * Points the shared director at the given builder and this page's holder before creating the
     * control, because the director may still be set to the previous builder.
     */
    private void buildControl(IControlBuilder builder) {
        director.init(builder, controlPanelHolder);
        director.createControl();
    }

}
