/*
 * Shows the wizard's navigation tree in a single-selection TreeViewer and turns user selections
 * into form changes. setContent updates the one RootElement input, refreshes the tree and selects
 * the node whose key matches the DTO's own key. The post-selection listener marks the form-state
 * model item as touched. It then ignores empty selections and blocked cases and validates the
 * current form unless that form is a table entry. Only if validation leaves no new messages does
 * it set the controller's data model key to the chosen item's key.
 */
package ch.fendenix.tax.common.presentation.cd.wizard;

import ch.fendenix.tax.common.engine.util.EngineUtil;
import ch.fendenix.tax.common.presentation.cd.TaxmeConfig;
import ch.fendenix.tax.common.presentation.cd.TaxmeController;
import ch.fendenix.tax.common.presentation.cd.action.ValidateAction;
import ch.fendenix.tax.common.presentation.cd.resourcetools.TranslationManager;
import ch.fendenix.tax.common.presentation.cd.util.GuiUtil;
import ch.fendenix.tax.common.presentation.cd.widgets.TaxmeComposite;
import ch.fendenix.tax.common.transfer.dto.ModelItemDTO;
import ch.fendenix.tax.common.transfer.dto.WizardDisplayInfoDTO;

import java.util.Collections;

import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;

public class WizardNavigationPart extends TaxmeComposite {

    protected TreeViewer treeViewer = null;
    private RootElement rootElement = null;

    public WizardNavigationPart(Composite parent) {
        super(parent, SWT.BORDER);
        setLayout(new FillLayout());
        rootElement = getInitialInput();
        treeViewer = new TreeViewer(this, SWT.SINGLE);
        treeViewer.setContentProvider(new TreeContentProvider());
        treeViewer.setLabelProvider(new TreeLabelProvider());
        treeViewer.setInput(rootElement);

        treeViewer.getTree().setFont(GuiUtil.getFontRegistry().get("font.navigation"));

        // The TranslationManager mouse listener is attached only when the ToolsEnabled setting is
        // on.
        if (TaxmeConfig.getBoolean("ToolsEnabled")){
            treeViewer.getTree().addMouseListener((TranslationManager.getInstance().getMouseListener()));
        }


        treeViewer.addPostSelectionChangedListener(new ISelectionChangedListener() {
            @Override
            public void selectionChanged(SelectionChangedEvent event) {
                TaxmeController ctrl = TaxmeController.getInstance();
                // This update comes before the empty-selection check, so it runs on every
                // post-selection event, including the one caused by clearing the selection below.
                if (TaxmeConfig.getFormStateDMK() != null) {
                    int dataModelState = TaxmeController.getInstance().getTmoCdSession().getDataModelState();
                    ModelItemDTO itemToUpdate = new ModelItemDTO(dataModelState);
                    itemToUpdate.setTouched();
                    TaxmeController.getInstance().getTmoCdSession().updateSilent(Collections.singletonMap(TaxmeConfig.getFormStateDMK(), itemToUpdate));
                }

                StructuredSelection selection = (StructuredSelection) event.getSelection();
                if (selection == null || selection.getFirstElement() == null) {
                    return;
                }

                WizardDisplayInfoDTO.NavigationsItemDTO navItem = (WizardDisplayInfoDTO.NavigationsItemDTO) selection.getFirstElement();

                // Bei Status 11 keine Navigation
                if (navItem.getState() == 11
                        || ctrl.getWizardDisplayInfoDTO().getFormItemDTO().getIsTableEntry() // Spezialfall Tabelle
                        || ctrl.isInWizardLink()) // Spezialfall Auslösung über einen Button/Link
                {
                    // Selection zurücksetzen
                    // Clearing the selection fires this listener again with an empty selection,
                    // which then returns early above.
                    treeViewer.setSelection(null);
                    return;
                }
                // Choosing the form that is already current neither validates nor switches.
                if (ctrl.getDataModelKey() != null && ctrl.getDataModelKey().equals(navItem.getKey())) {
                    return; // keine Neuselektion, da der Item bereits selektiert ist
                }
                // Validation runs only when a key is set and does not end in a table index; if it
                // leaves new messages on the current form, the new key is not applied.
                if (!EngineUtil.endsWithTableIndex(ctrl.getDataModelKey()) // Tabelleneinträge werden nicht validiert
                        && ctrl.getDataModelKey() != null) {
                    ValidateAction validateAction = new ValidateAction();
                    validateAction.execute(ctrl.getWizardDisplayInfoDTO().getFormItemDTO());
                    if (ctrl.hasCurrentWizardFormNewMessages()) {
                        return;
                    }
                }
                // Reached only after every check above has passed.
                ctrl.setDataModelKey(navItem.getKey());
                ctrl.getApp().getCallBackShell().forceFocus();
            }
        });

    }

    /**
     * setInput is called only once, in the constructor, so later content changes go through update
     * and refresh on this same object.
     */
    private RootElement getInitialInput() {
        return new RootElement(null);
    }

    @Override
    public void dispose() {
        treeViewer.getTree().dispose();
        super.dispose();
    }

    public void setContent(WizardDisplayInfoDTO.NavigationDTO navDTO) {
        // An equal NavigationDTO leaves the tree untouched, with no refresh or re-selection.
        if (rootElement.getCurrent() != null && rootElement.getCurrent().equals(navDTO)) {
            return;
        }
        rootElement.update(navDTO);
        // Painting stays off during refresh, selection and expansion, so the intermediate states
        // are not drawn.
        treeViewer.getControl().setRedraw(false);
        treeViewer.refresh();

        if (navDTO != null) {
            treeViewer.setSelection(getSelection(navDTO.getThisKey()));
        }
        treeViewer.expandToLevel(10);
        treeViewer.getControl().setRedraw(true);
    }

    /**
     * Walks the top-level children in order and returns the first match whose state is not 12. If
     * the match under one child has state 12, the search moves on to the next top-level child
     * rather than deeper into the same one. An empty selection results when the input is not a
     * RootElement or nothing matches.
     */
    private StructuredSelection getSelection(String key) {
        Object o = treeViewer.getInput();
        if (!(o instanceof RootElement))
            return new StructuredSelection();

        RootElement root = (RootElement) o;
        for (WizardDisplayInfoDTO.NavigationsItemDTO element : root.getChildren()) {
            WizardDisplayInfoDTO.NavigationsItemDTO selektiertesElement = getSelection(key, element);
            // Elemente mit Status 12 werden nicht selektiert
            if (selektiertesElement != null && (selektiertesElement.getState() != 12)) {
                return new StructuredSelection(selektiertesElement);
            }
        }

        return new StructuredSelection();
    }

    /**
     * Pre-order depth-first search that checks the node itself, then each child before that
     * child's subtree. It returns null when the node is null, has no children, or nothing below it
     * matches.
     */
    private WizardDisplayInfoDTO.NavigationsItemDTO getSelection(String key, WizardDisplayInfoDTO.NavigationsItemDTO navigationsItemDTO) {
        if (navigationsItemDTO == null) {
            return null;
        }
        if (navigationsItemDTO.getKey().equals(key)) {
            return navigationsItemDTO;
        }
        if (navigationsItemDTO.getChildren() == null) {
            return null;
        }
        for (WizardDisplayInfoDTO.NavigationsItemDTO element : navigationsItemDTO.getChildren()) {
            if (element.getKey().equals(key)) {
                return element;
            }
            WizardDisplayInfoDTO.NavigationsItemDTO subElement = getSelection(key, element);
            if (subElement != null) {
                return subElement;
            }
        }
        return null;
    }

}
