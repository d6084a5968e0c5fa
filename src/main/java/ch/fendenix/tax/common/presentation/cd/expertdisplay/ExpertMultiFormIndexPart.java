/*
 * Shows an index table for a multi-form entry. For each selected navigation entry, it lists the
 * sub-entries that are editable or deletable as rows in a four-column grid: a delete button, a
 * state icon, a description, and clickable form icons. Clicking a form icon or the add icon passes
 * that item's access key to the controller. The delete button asks for confirmation, then deletes
 * the table entry in the session and asks the controller to update. Each block of rows ends with
 * an explanation or a no-entry label. The new-entry line of the last selected entry, if there is
 * one, is added at the very end before layout.
 */
package ch.fendenix.tax.common.presentation.cd.expertdisplay;

import ch.fendenix.tax.common.presentation.cd.Messages;
import ch.fendenix.tax.common.presentation.cd.TaxmeController;
import ch.fendenix.tax.common.presentation.cd.util.DialogUtil;
import ch.fendenix.tax.common.presentation.cd.util.GuiUtil;
import ch.fendenix.tax.common.presentation.cd.widgets.TaxmeComposite;
import ch.fendenix.tax.common.presentation.common.util.StringUtil;
import ch.fendenix.tax.common.transfer.dto.ExpertDisplayInfoDTO;
import ch.fendenix.tax.common.transfer.dto.ExpertDisplayInfoDTO.NavigationDTO;
import ch.fendenix.tax.common.transfer.dto.convert.AbstractConverter;

import java.util.List;

import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * Composite fuer einen MultiForm Index
 */
public class ExpertMultiFormIndexPart extends TaxmeComposite {

    /**
     * Icons and colors are taken from the shared registries once, when the class loads. The state
     * codes in createRow and addForm choose among them.
     */
    private static final Image IMG_DELETE = GuiUtil.getImageRegistry().get("icon.button.delete");
    private static final Image IMG_ADD = GuiUtil.getImageRegistry().get("icon.button.add");
    private static final Image IMG_OK = GuiUtil.getImageRegistry().get("icon.state.ok");
    private static final Image IMG_WARNING = GuiUtil.getImageRegistry().get("icon.state.warning");
    private static final Image IMG_MISSING = GuiUtil.getImageRegistry().get("icon.state.missingvalue");
    private static final Image IMG_ERROR = GuiUtil.getImageRegistry().get("icon.state.error");
    private static final Color COL_OK = GuiUtil.getColorRegistry().get(GuiUtil.COLOR_GREEN);
    private static final Color COL_WARNING = GuiUtil.getColorRegistry().get(GuiUtil.COLOR_YELLOW);
    private static final Color COL_MISSING = GuiUtil.getColorRegistry().get(GuiUtil.COLOR_WHITE);
    private static final Color COL_TRANSP = GuiUtil.getColorRegistry().get(GuiUtil.COLOR_GREY);
    private static final Color COL_ERROR = GuiUtil.getColorRegistry().get(GuiUtil.COLOR_RED);
    private static final Color COL_WHITE = GuiUtil.getColorRegistry().get(GuiUtil.COLOR_WHITE);
    private static final Color COL_GREY_LIGHT = GuiUtil.getColorRegistry().get(GuiUtil.COLOR_GREY_LIGHT);
    /**
     * Per-instance registry for form icons; it is not static, unlike the one in
     * ExpertFormDataPart, and is disposed with this part.
     */
    private final ImageRegistry imageRegistry = new ImageRegistry();

    public ExpertMultiFormIndexPart(Composite parent) {
        super(parent, SWT.NONE);
        // The four columns match the four header labels and the four composites that each row
        // creates. Lines that span the full width use horizontalSpan 4.
        this.setLayout(new GridLayout(4, false));
        this.setBackground(GuiUtil.getColorRegistry().get(GuiUtil.COLOR_WHITE));
        this.addDisposeListener(ev -> imageRegistry.dispose());
    }

    public void setContent(ExpertDisplayInfoDTO expertInfoDTO) {
        NavigationDTO newEntry = null;
        // Only selected entries produce rows, and if several are selected, the new-entry item of
        // the last one wins.
        for (NavigationDTO element : expertInfoDTO.getNavigationItems()) {
            if (element.isSelected()) {
                createRows(element.getSubItems());
                newEntry = element.getNewEntryItem();
            }
        }

        // Ganz zuletzt: Neu-Eintrag-Zeile generieren
        if (newEntry != null) {
            addNewEntry(newEntry);
        }
        // Lays out the children that were just added so the grid can position them.
        this.layout();
    }

    private void createHeaderLine() {
        // The header order is delete, state, description, forms, which is the same column order in
        // which createRow adds its composites.
        Label header = createHeaderLabel();
        header.setText(Messages.configurableTranslate("label.multiform.header.delete", header));
        header = createHeaderLabel();
        header.setText(Messages.configurableTranslate("label.multiform.header.state", header));
        header = createHeaderLabel();
        header.setText(Messages.configurableTranslate("label.multiform.header.desc", header));
        header = createHeaderLabel();
        header.setText(Messages.configurableTranslate("label.multiform.header.forms", header));
    }

    private Label createHeaderLabel() {
        Label l = new Label(this, SWT.NONE);
        GridData gd = new GridData(GridData.FILL_HORIZONTAL);
        l.setLayoutData(gd);
        l.setBackground(COL_GREY_LIGHT);
        l.setFont(GuiUtil.getFontRegistry().get("font.header.table"));
        return l;
    }

    /**
     * Erzeugt Eintrag mit Add-Button fuer einen neuen Eintrag im MultiForm
     */
    private void addNewEntry(final NavigationDTO newEntry) {
        final TaxmeController ctrl = TaxmeController.getInstance();

        // Spans all four columns and uses its own two-column grid, with the add icon on the left
        // and the optional description on the right.
        TaxmeComposite composite = new TaxmeComposite(this, SWT.NONE);
        composite.setBackground(COL_WHITE);
        GridData gd = new GridData(GridData.FILL_BOTH);
        gd.horizontalSpan = 4;
        composite.setLayoutData(gd);
        composite.setLayout(new GridLayout(2, false));

        Label b = new Label(composite, SWT.NONE);
        b.setImage(IMG_ADD);
        // The key is read when the line is built. A click on the add icon passes it to the
        // controller's setFormAccessKey.
        final String fak = newEntry.getAccessKey();
        b.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseDown(MouseEvent event) {
                ctrl.setFormAccessKey(fak);
            }
        });
        // evtl. Beschreibungslabel erzeugen
        if (newEntry.getDescriptionKey() != null) {
            Label desc = new Label(composite, SWT.NONE);
            // The label text comes from the description key and add-ons, resolved with a context
            // of the localization helper, the session data model and this entry's table entry key.
            // HTML is then turned into plain text before display. createRow and addForm use the
            // same steps.
            AbstractConverter.ConverterContext ctx =
                    new AbstractConverter.ConverterContext(ctrl.getLocalizationHelper(), ctrl.getTmoCdSession()
                            .getDataModel(), newEntry.getTableEntryDMK());
            String msg =
                    ExpertDisplayInfoDTO.getLabelText(newEntry.getDescriptionKey(), newEntry.getDescriptionAddOns(), ctx);
            msg = StringUtil.htmlToText(msg);
            desc.setText(msg);
            desc.setBackground(COL_WHITE);
            desc.setFont(GuiUtil.getFontRegistry().get("font.normal"));
        }
    }

    /**
     * Erzeugt Eintraege fuer ein MultiForm
     */
    private void createRows(List<NavigationDTO> forms) {
        // The first pass only decides whether any row will be shown, so the header appears once
        // and only above at least one row.
        boolean rowFound = false;
        if (forms != null) {
            for (NavigationDTO element : forms) {
                if (element.isEditable() || element.isDeleteable()) {
                    rowFound = true;
                }
            }

            if (rowFound) {
                createHeaderLine();
            }

            // The second pass skips entries that are neither editable nor deletable, matching the
            // test in the first pass.
            for (NavigationDTO element : forms) {
                boolean show = element.isEditable() || element.isDeleteable();
                if (!show) {
                    continue;
                }
                // Eintrag:
                createRow(element);
            }
        }

        // A trailing full-width label. For entries [editable, neither, deletable], a header and
        // two rows are built and the explanation text is shown. A null list, or a list with only
        // hidden entries, gives no header and the no-entry text instead.
        Label l = new Label(this, SWT.NONE);
        l.setFont(GuiUtil.getFontRegistry().get("font.normal"));
        GridData gd = new GridData(GridData.FILL_BOTH);
        gd.horizontalSpan = 4;
        l.setLayoutData(gd);
        l.setBackground(COL_WHITE);
        if (rowFound) {
            l.setText(Messages.configurableTranslate("label.expert.erklaerung.bearbeiten", l));
        } else {
            l.setText(Messages.configurableTranslate("label.kein.eintrag", l));
        }
    }

    /**
     * Erzeugt einen Eintrag
     */
    private void createRow(final NavigationDTO element) {
        final TaxmeController ctrl = TaxmeController.getInstance();

        // This first composite is created even for entries that cannot be deleted, and is left
        // empty, so that every row still fills all four grid cells.
        TaxmeComposite composite = new TaxmeComposite(this, SWT.NONE);
        composite.setLayoutData(new GridData(GridData.FILL_BOTH));
        composite.setLayout(new GridLayout(1, false));
        composite.setBackground(COL_GREY_LIGHT);

        // Delete Button
        if (element.isDeleteable()) {
            Label b = new Label(composite, SWT.NONE);
            GridData gd = new GridData(GridData.FILL_BOTH);
            gd.horizontalAlignment = SWT.CENTER;
            gd.verticalAlignment = SWT.CENTER;
            gd.grabExcessHorizontalSpace = true;
            gd.grabExcessVerticalSpace = true;
            b.setLayoutData(gd);
            b.setImage(IMG_DELETE);
            b.setToolTipText(Messages.translate("label.button.delete", b));
            b.addMouseListener(new MouseAdapter() {

                @Override
                public void mouseDown(MouseEvent event) {
                    // The entry is deleted by its table entry key, and the controller updated,
                    // only after a yes answer.
                    if (DialogUtil.showYesNoDialog("message.askTableRowDelete")) {
                        ctrl.getTmoCdSession().delete(element.getTableEntryDMK());
                        ctrl.update();
                    }
                }
            });
        }

        // Zustandsanzeige
        composite = new TaxmeComposite(this, SWT.NONE);
        composite.setLayoutData(new GridData(GridData.FILL_BOTH));
        composite.setLayout(new GridLayout(1, false));
        composite.setBackground(COL_GREY_LIGHT);

        Label state = new Label(composite, SWT.NONE);
        GridData gd = new GridData(GridData.FILL_BOTH);
        gd.horizontalAlignment = GridData.CENTER;
        gd.verticalAlignment = GridData.CENTER;
        state.setLayoutData(gd);
        state.setBackground(COL_GREY_LIGHT);

        // State 2 shows the warning icon, 3 the missing-value icon and 4 the error icon. Every
        // other value, including any unknown one, shows the ok icon.
        switch (element.getState()) {
            case 2:
                state.setImage(IMG_WARNING);
                break;
            case 3:
                state.setImage(IMG_MISSING);
                break;
            case 4:
                state.setImage(IMG_ERROR);
                break;
            default:
                state.setImage(IMG_OK);
                break;
        }

        // Beschriftung
        TaxmeComposite desc = new TaxmeComposite(this, SWT.NONE);
        desc.setLayout(new GridLayout(1, false));
        desc.setLayoutData(new GridData(GridData.FILL_BOTH));
        desc.setBackground(COL_GREY_LIGHT);

        Label name = new Label(desc, SWT.NONE);
        name.setBackground(COL_GREY_LIGHT);
        name.setFont(GuiUtil.getFontRegistry().get("font.normal"));
        // Without a description key the name label stays empty but still takes up its cell.
        if (element.getDescriptionKey() != null) {
            AbstractConverter.ConverterContext ctx =
                    new AbstractConverter.ConverterContext(ctrl.getLocalizationHelper(), ctrl.getTmoCdSession()
                            .getDataModel(), element.getTableEntryDMK());
            String msg = ExpertDisplayInfoDTO.getLabelText(element.getDescriptionKey(), element.getDescriptionAddOns(), ctx);
            msg = StringUtil.htmlToText(msg);
            name.setText(msg);
        }

        TaxmeComposite forms = new TaxmeComposite(this, SWT.NONE);
        gd = new GridData(GridData.FILL_BOTH);
        gd.grabExcessHorizontalSpace = true;
        forms.setLayoutData(gd);
        forms.setBackground(COL_GREY_LIGHT);
        // One column per sub-item places the form icons side by side in a single row.
        GridLayout fl = new GridLayout(element.getSubItemsCount(), false);
        forms.setLayout(fl);
        // An entry with a null or empty sub-item list is shown as its own single form icon.
        if ((element.getSubItems() != null) && !element.getSubItems().isEmpty()) {
            // Formular(e) zuordnen
            for (NavigationDTO form : element.getSubItems()) {
                addForm(forms, form);
            }
        } else {
            addForm(forms, element);
        }
    }

    /**
     * Erzeuge zum gegebenen Form ein sensitives Icon
     */
    private void addForm(TaxmeComposite forms, final NavigationDTO form) {
        final TaxmeController ctrl = TaxmeController.getInstance();

        TaxmeComposite formComp = new TaxmeComposite(forms, SWT.NONE);
        // Only a 6-pixel left margin is kept, so the colored state background fits closely around
        // the icon.
        GridLayout l = new GridLayout(1, false);
        l.marginRight = 0;
        l.marginWidth = 0;
        l.marginHeight = 0;
        l.marginLeft = 6;
        formComp.setLayout(l);
        GridData gd = new GridData();
        gd.horizontalAlignment = GridData.CENTER;
        gd.verticalAlignment = GridData.CENTER;
        gd.grabExcessHorizontalSpace = true;
        gd.grabExcessVerticalSpace = true;
        formComp.setLayoutData(gd);

        // The background uses the same codes as the state icon, plus 11 for grey. Any other value
        // gets the green background.
        switch (form.getState()) {
            case 2:
                formComp.setBackground(COL_WARNING);
                break;
            case 3:
                formComp.setBackground(COL_MISSING);
                break;
            case 4:
                formComp.setBackground(COL_ERROR);
                break;
            case 11:
                formComp.setBackground(COL_TRANSP);
                break;
            default:
                formComp.setBackground(COL_OK);
                break;
        }

        Label fb = new Label(formComp, SWT.NONE);

        // If no image is found, the label has no image but still gets the tooltip and the click
        // handler.
        Image img = readImage(form.getIconName());
        if (img != null) {
            fb.setImage(img);
        }

        if (form.getDescriptionKey() != null) {
            AbstractConverter.ConverterContext ctx =
                    new AbstractConverter.ConverterContext(ctrl.getLocalizationHelper(), ctrl.getTmoCdSession()
                            .getDataModel(), form.getTableEntryDMK());
            String msg =
                    ExpertDisplayInfoDTO.getLabelText(form.getDescriptionKey(), form.getDescriptionAddOns(), ctx);
            msg = StringUtil.htmlToText(msg);
            fb.setToolTipText(msg);
        }
        // Clicking the icon passes this form's access key to the controller.
        fb.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseDown(MouseEvent event) {
                ctrl.setFormAccessKey(form.getAccessKey());
            }
        });
    }

    /**
     * Liefert Image mit dem gegebenen Namen. Das Image ist entweder schon geladen und in der ImageRegistry verfügbar
     * oder wird neu gelesen
     */
    private Image readImage(String name) {
        // Images are cached in this part's own registry, which is disposed together with the part,
        // so they are released then.
        return GuiUtil.getImage(TaxmeController.getInstance().getFormSource(), name, imageRegistry);
    }
}
