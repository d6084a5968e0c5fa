/*
 * Builds and refreshes a scrollable column of toggle buttons, one for each visible navigation item
 * of an expert display, and nests each sub-item group inside its parent item's bordered composite.
 * setContent runs a recursive createNavGroup pass between controlReuseUtil start and end calls, so
 * item composites are looked up by unique identifier and created only when the lookup finds none.
 * Each pass sets a button's access key, selection, label or icon, tooltip and a background colour
 * that depends on the item's state. Clicking a button calls openForm, which validates the open
 * form first and switches forms only if validation adds no new messages.
 */
package ch.fendenix.tax.common.presentation.cd.expertdisplay;

import ch.fendenix.tax.common.presentation.cd.TaxmeController;
import ch.fendenix.tax.common.presentation.cd.action.ValidateAction;
import ch.fendenix.tax.common.presentation.cd.util.ControlReuseUtil;
import ch.fendenix.tax.common.presentation.cd.util.GuiUtil;
import ch.fendenix.tax.common.presentation.cd.widgets.TaxmeButton;
import ch.fendenix.tax.common.presentation.common.util.StringUtil;
import ch.fendenix.tax.common.transfer.dto.ExpertDisplayInfoDTO;
import ch.fendenix.tax.common.transfer.dto.ExpertDisplayInfoDTO.NavigationDTO;
import ch.fendenix.tax.common.transfer.dto.LocalizationHelper.LocalizationHelperException;
import ch.fendenix.tax.common.transfer.dto.convert.AbstractConverter.ConverterContext;

import java.util.Collections;
import java.util.List;

import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExpertNavigationPart extends ScrolledComposite {

    private static final Logger LOG = LoggerFactory.getLogger(ExpertNavigationPart.class);

    /**
     * Caches the icons loaded through readImage for this part.
     */
    private final ImageRegistry imageRegistry = new ImageRegistry();
    /**
     * Maps each item's unique identifier to its composite, and is only queried between start and
     * end calls.
     */
    private final ControlReuseUtil controlReuseUtil = new ControlReuseUtil();

    /**
     * Single-column container for the top-level item composites, set as the scrolled content.
     */
    private final Composite data;

    public ExpertNavigationPart(final Composite parent) {
        super(parent, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);

        data = new Composite(this, SWT.NONE);
        setContent(data);
        // Together with setMinSize in setContent, this stretches the content to the viewport and
        // shows scrollbars only when the viewport is smaller than the content.
        setExpandHorizontal(true);
        setExpandVertical(true);
        final GridLayout gl = new GridLayout(1, false);
        gl.verticalSpacing = 0;
        gl.horizontalSpacing = 0;
        data.setLayout(gl);
        data.setBackground(GuiUtil.getColorRegistry().get(GuiUtil.COLOR_GREY_LIGHT));
        setBackground(GuiUtil.getColorRegistry().get(GuiUtil.COLOR_GREY_LIGHT));
    }

    public void setContent(final ExpertDisplayInfoDTO expDisplay) {
        List<NavigationDTO> newItems = expDisplay.getNavigationItems();
        // A missing list counts as empty, so the reuse bracket and the relayout still run.
        if (newItems == null) {
            newItems = Collections.emptyList();
        }
        // Drawing is suspended while controls are reused or rebuilt, and resumed at the end.
        setRedraw(false);
        controlReuseUtil.start();
        try {
            createNavGroup(newItems, data, 0);
        } catch (final LocalizationHelperException e) {
            LOG.error("Error setting content on creating nav group: ", e);
        }
        controlReuseUtil.end();
        data.layout();

        setMinSize(data.computeSize(SWT.DEFAULT, SWT.DEFAULT));

        setRedraw(true);
    }

    private void createNavGroup(final List<NavigationDTO> navItems, final Composite parent, final int level) {
        for (int i = 0; i < navItems.size(); i++) {
            final NavigationDTO nav = navItems.get(i);
            //do not draw items in state 12 or extra forms
            if (nav.getState() != 12 && !nav.isExtraForm()) {
                // A reused composite keeps the parent it was created with, and the parent argument
                // only matters on creation.
                Composite c = (Composite) controlReuseUtil.getControl(nav.getUniqueItemIdentifier());
                if (c == null) {
                    c = new Composite(parent, SWT.BORDER);
                    controlReuseUtil.addControl(nav.getUniqueItemIdentifier(), c);
                    final GridLayout gl = new GridLayout(1, true);
                    gl.horizontalSpacing = 0;
                    gl.verticalSpacing = 0;
                    gl.marginHeight = 0;
                    gl.marginWidth = 0;
                    gl.marginLeft = 0;
                    gl.marginRight = 0;
                    c.setLayout(gl);
                    c.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
                    // The button must be the composite's first child, because later passes fetch
                    // it by index 0.
                    final TaxmeButton button = new TaxmeButton(c, SWT.TOGGLE);
                    button.setAlignment(SWT.CENTER);
                    button.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
                    button.addSelectionListener(new SelectionAdapter() {

                        @Override
                        public void widgetSelected(final SelectionEvent ev) {
                            // Keeps the toggle pressed even when it is clicked again, because the
                            // real selection comes from isSelected on the next refresh.
                            button.setSelection(true);
                            openForm((String) button.getData());
                        }
                    });
                }
                // The layout is changed in place, and both branches set marginLeft so that a
                // reused composite does not keep an indent from an earlier pass.
                final GridLayout gl = (GridLayout) c.getLayout();
                // indent the items of groups with more than one item
                if (navItems.size() > 1) {
                    gl.marginLeft = 6;
                } else {
                    gl.marginLeft = 0;
                }
                c.setLayout(gl);

                final TaxmeController ctrl = TaxmeController.getInstance();

                final TaxmeButton button = (TaxmeButton) c.getChildren()[0];
                button.setData(nav.getAccessKey());
                button.setSelection(nav.isSelected());
                button.setBackground(GuiUtil.getColorRegistry().get(GuiUtil.COLOR_GREY_LIGHT));

                // set Text on Button
                if (nav.getIconName() == null || nav.getIconName().isEmpty()) {
                    // Passes the item's 1-based position, counting skipped items, so the third
                    // entry in navItems gets "3".
                    final String msg =
                        ctrl.getLocalizationHelper().translate("nav.expert." + nav.getFormName(),
                            String.valueOf(i + 1));
                    button.setText(msg);
                    button.setFont(GuiUtil.getFontRegistry().get("font.navigation"));
                } else {
                    // set Icon on Button
                    final Image img = readImage(nav.getIconName());
                    // If no image is returned, the button keeps whatever it showed before.
                    if (img != null) {
                        button.setImage(img);
                    }
                }
                if (nav.getDescriptionKey() != null) {
                    // The description and its add-ons are resolved against the data model for the
                    // item's table entry, then HTML is stripped for a plain-text tooltip.
                    final ConverterContext ctx =
                        new ConverterContext(ctrl.getLocalizationHelper(), ctrl.getTmoCdSession().getDataModel(),
                            nav.getTableEntryDMK());
                    String msg =
                        ExpertDisplayInfoDTO.getLabelText(nav.getDescriptionKey(), nav.getDescriptionAddOns(), ctx);
                    msg = StringUtil.htmlToText(msg);
                    button.setToolTipText(msg);
                }

                String color = null;
                // States 1 to 4 map to colours, while any other state leaves the composite's
                // current background unchanged.
                switch (nav.getState()) {
                case 1:
                    color = GuiUtil.COLOR_GREEN;
                    break;
                case 2:
                    color = GuiUtil.COLOR_YELLOW;
                    break;
                case 3:
                    color = GuiUtil.COLOR_MISSING_VALUE;
                    break;
                case 4:
                    color = GuiUtil.COLOR_RED;
                    break;
                default:
                }
                if (color != null) {
                    c.setBackground(GuiUtil.getColorRegistry().get(color));
                }

                final List<NavigationDTO> subItems = nav.getSubItems();
                // only build sub items nav on top level or if selected
                if ((level == 0 || nav.isSelected()) && subItems != null && !subItems.isEmpty()) {
                    createNavGroup(subItems, c, level + 1);
                }
                c.layout();
            }
        }
    }

    /**
     * Runs under a busy cursor on the current display, which is the UI thread that called the
     * selection listener.
     */
    private static void openForm(final String accessKey) {
        final Runnable r = new Runnable() {

            @Override
            public void run() {
                final TaxmeController ctrl = TaxmeController.getInstance();
                // When a form is already open, it is validated first, and any new messages keep
                // the user on it.
                if (ctrl.getFormAccessKey() != null) {
                    final ValidateAction validateAction = new ValidateAction();
                    validateAction.execute(ctrl.getExpertDisplayInfoDTO());
                    if (ctrl.hasCurrentExpertFormNewMessages()) {
                        return;
                    }
                }
                ctrl.setFormAccessKey(accessKey);
            }
        };
        BusyIndicator.showWhile(Display.getCurrent(), r);
    }

    private Image readImage(final String name) {
        // Icons are resolved against the controller's form source and cached in this part's
        // registry.
        return GuiUtil.getImage(TaxmeController.getInstance().getFormSource(), name, imageRegistry);
    }

}
