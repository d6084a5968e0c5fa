/*
 * Builds the same bordered composite, but creates its inner control only on the first text: a
 * plain Label, or a LabelStyledText when markup remains after a few HTML tags are replaced. Font,
 * background and alignment given before that are kept in fields and replayed once the control
 * exists. The three public setText overloads each turn a different label object into a string and
 * skip all work when the object stored as the control's data matches the new one. After setting
 * the text they store the new object as that data for the next comparison.
 */
package ch.fendenix.tax.common.presentation.cd.widgets;

import ch.fendenix.tax.common.presentation.cd.Messages;
import ch.fendenix.tax.common.presentation.cd.TaxmeConfig;
import ch.fendenix.tax.common.presentation.cd.TaxmeController;
import ch.fendenix.tax.common.presentation.cd.items.ILabelItem;
import ch.fendenix.tax.common.presentation.cd.items.expert.ELabelItem;
import ch.fendenix.tax.common.presentation.cd.resourcetools.TranslationManager;
import ch.fendenix.tax.common.transfer.dto.ExpertDisplayInfoDTO.LabelDTO;
import ch.fendenix.tax.common.transfer.dto.WizardDisplayInfoDTO.LabelItemDTO;
import ch.fendenix.tax.common.transfer.dto.convert.AbstractConverter.ConverterContext;
import ch.fendenix.tax.common.transfer.util.WizardLabelAddOnHelper;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/**
 * Equivalent to <tt>BorderedLabel</tt> but uses a StyledText
 */
public class BorderedLabelStyledText extends TaxmeComposite
{
    /**
     * Read once when the class loads; it decides whether wizard labels are registered with the
     * TranslationManager.
     */
    private static boolean    toolsEnabled = TaxmeConfig.getBoolean("ToolsEnabled");
    private final int         style;
    /**
     * Stays null until the first setText, so the setters below must check it.
     */
    private Control           label        = null; // Label or LabelStyledText
    /**
     * -1 means no alignment is pending for a control not yet created.
     */
    private int               alignment    = -1;
    private Font              font;
    private Color             background;

    public BorderedLabelStyledText(Composite parent, int marginWidth, int marginHeight, int horizontalSpan,
        Integer size, int style)
    {
        super(parent, SWT.NONE);
        this.style = style;

        GridLayout gl = new GridLayout();
        gl.marginWidth = marginWidth;
        gl.marginHeight = marginHeight;
        super.setLayout(gl);

        GridData gd = new GridData();
        gd.horizontalAlignment = GridData.FILL;
        gd.verticalAlignment = GridData.FILL;
        gd.grabExcessVerticalSpace = false;
        gd.horizontalSpan = horizontalSpan;
        if (size == null)
        {
            gd.grabExcessHorizontalSpace = true;
        } else
        {
            gd.grabExcessHorizontalSpace = false;
            gd.widthHint = size.intValue();
            super.setSize(size.intValue(), 0);
        }
        super.setLayoutData(gd);
    }

    public BorderedLabelStyledText(Composite parent, int style)
    {
        this(parent, 0, 0, 0, null, style);
    }

    public void setText(ILabelItem labelDTO)
    {
        // The first call finds no control and always sets the text; later calls compare by digest.
        // setText(String) creates the control, so label is non-null by the time the data is
        // stored.
        ILabelItem oldLabel = label == null ? null : (ILabelItem) label.getData();
        if (oldLabel == null || !oldLabel.getDigest().equals(labelDTO.getDigest()))
        {
            setText(labelDTO.getText());
            label.setData(labelDTO);
        }
    }

    public void setText(LabelDTO labelDTO)
    {
        LabelDTO oldLabel = label == null ? null : (LabelDTO) label.getData();
        // Compared by toString; the text is resolved with a context built from the controller's
        // localization helper and data model.
        if (oldLabel == null || !oldLabel.toString().equals(labelDTO.toString()))
        {
            TaxmeController ctrl = TaxmeController.getInstance();
            ConverterContext ctx = new ConverterContext(ctrl.getLocalizationHelper(), ctrl.getTmoCdSession().getDataModel(), null);
            setText(labelDTO.getText(ctx));
            label.setData(labelDTO);
        }
    }

    public void setText(LabelItemDTO labelDTO)
    {
        LabelItemDTO oldLabel = label == null ? null : (LabelItemDTO) label.getData();
        if (oldLabel == null || !oldLabel.toString().equals(labelDTO.toString()))
        {
            // The label's name is the translation key, and the add-ons supply the values
            // substituted into the translated message.
            final String key = labelDTO.getName().toString();
            TaxmeController ctrl = TaxmeController.getInstance();
            ConverterContext ctx = new ConverterContext(ctrl.getLocalizationHelper(), ctrl.getTmoCdSession().getDataModel(), null);
            Object[] args = WizardLabelAddOnHelper.getReplacements(labelDTO.getLabelAddOns(), ctx);
            setText(Messages.configurableTranslate(key, args));
            label.setData(labelDTO);

            if (toolsEnabled)
            {
                // A styled label is registered through this composite and a plain label through
                // the label itself.
                if (label instanceof LabelStyledText)
                {
                    TranslationManager.getInstance().registerControl(this, key);
                } else {
                    TranslationManager.getInstance().registerControl(label, key);
                }
            }
        }
    }

    private void setText(String text)
    {
        // Line breaks, list items and &nbsp; are converted first; any '<' left over means the text
        // needs styled rendering.
        text = replaceHtml(text);
        // For example "a<br>b" becomes "a\nb" and gets a plain Label, while "<b>x</b>" keeps its
        // '<' and gets a LabelStyledText.
        boolean hasHtml = text.indexOf('<') >= 0;
        if (label == null)
        {
            if (hasHtml)
            {
                label = new LabelStyledText(this, style);
            } else {
                label = new Label(this, style);
            }
            // Every new control fills horizontally; setAlignment later edits this same GridData.
            label.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

            // The pending values are replayed now that label is set, so each setter applies to the
            // control. The fields are left as they are.
            if (font != null) {
                setFont(font);
            }
            if (background != null) {
                setBackground(background);
            }
            if (alignment >= 0) {
                setAlignment(alignment);
            }
        } else {
            // A plain Label is swapped for a styled one once markup appears, keeping its layout
            // data, font and background. A styled label never turns back into a plain one.
            if (hasHtml && label instanceof Label)
            {
                // The control's data is not carried over; the setText overloads store their new
                // object as data right after this call.
                Object layoutData = label.getLayoutData();
                Font oldFont = label.getFont();
                Color oldBackground = label.getBackground();
                label.dispose();
                label = new LabelStyledText(this, style);
                label.setLayoutData(layoutData);
                label.setFont(oldFont);
                label.setBackground(oldBackground);
            }
        }

        // The new text is always written, even when it equals the old one.
        if (label instanceof Label)
        {
            ((Label)label).setText(text);
        } else {
            ((LabelStyledText)label).setText(text);
        }
    }

    @Override
    public void setFont(Font font)
    {
        // Before the control exists the font is only remembered; afterwards it is set only when it
        // differs.
        if (label == null) {
            this.font = font;
        } else {
            if (!WidgetsUtil.equals(label.getFont(), font))
            {
                label.setFont(font);
            }
        }
    }

    @Override
    public void setBackground(Color col)
    {
        if (label == null) {
            this.background = col;
        } else {
            label.setBackground(col);
        }
        // The composite always gets the color too, so its margin matches the label.
        super.setBackground(col);
    }

    public void setAlignment(int align)
    {
        // Sets the control's horizontal position within its grid cell, not the text alignment
        // inside it as BorderedLabel does.
        if (label == null) {
            this.alignment = align;
        } else {
            // The cast relies on the GridData set at creation or carried over when a plain label
            // was replaced.
            GridData gd = (GridData)label.getLayoutData();
            if (gd.horizontalAlignment != align)
            {
                gd.horizontalAlignment = align;
                label.setLayoutData(gd);
            }
        }
    }

    /**
     * Replaces some HTML tags to allow for StyledText-feature.
     *
     * @param text wizard label text with HTML tags.
     * @return same text with some HTML tags replaced
     */
    private static String replaceHtml(String text)
    {
        // The buffer stays null until the first replacement. It then starts with the text before
        // that point, and every later character is appended; with no replacement the input string
        // is returned as is.
        StringBuffer buf = null;
        int len = text.length();
        for (int i = 0; i < len; i++) {
            String toAppend = null;
            int increment = 0;
            char ch1 = text.charAt(i);
            if (ch1 == '<') {
                // E.g. "a<BR>b": at i = 1 the tag matches, "\n" is appended and i moves past the
                // tag to 'b', giving "a\nb".
                if (i + 4 <= len && text.substring(i, i + 4).equalsIgnoreCase("<br>")) {
                    toAppend = "\n";
                    increment = 3;
                } else if (i + 5 <= len && text.substring(i, i + 5).equalsIgnoreCase("<br/>")) {
                    toAppend = "\n";
                    increment = 4;
                } else if (i + 4 <= len && text.substring(i, i + 4).equalsIgnoreCase("<li>")) {
                    toAppend = "- ";
                    increment = 3;
                } else if (i + 5 <= len && text.substring(i, i + 5).equalsIgnoreCase("</li>")) {
                    toAppend = "\n";
                    increment = 4;
                } else if (buf != null) {
                    buf.append(ch1);
                }
            } else if (ch1 == '&') {
                // A non-breaking space entity becomes a plain space.
                if (i + 6 <= len && text.substring(i, i + 6).equalsIgnoreCase("&nbsp;")) {
                    toAppend = " ";
                    increment = 5;
                } else if (buf != null) {
                    buf.append(ch1);
                }
            } else if (buf != null) {
                buf.append(ch1);
            }
            if (toAppend != null) {
                if (buf == null) {
                    buf = new StringBuffer(text.length());
                    buf.append(text.substring(0, i));
                }
                buf.append(toAppend);
            }
            // The increment skips the rest of the matched token; the loop's own i++ skips its last
            // character.
            i += increment;
        }
        if (buf == null) {
            return text;
        }
        return buf.toString();
    }

    @Override
    public boolean setFocus()
    {
        // Always false, so this widget never takes focus.
        return false;
    }

    @Override
    public boolean forceFocus() {
        return false;
    }

    public void makeGuiEditable(ELabelItem item)
    {
        // Passes the current inner control, which is still null if no text was set yet.
        super.makeGuiEditable(item, label);
    }
}
