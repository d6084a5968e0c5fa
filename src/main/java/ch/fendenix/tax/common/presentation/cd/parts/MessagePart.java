/*
 * Shows messages as a vertically scrolling list, one row per message with a state icon and
 * translated text. Each setContent call disposes the previous scroll panel and builds all rows
 * again. Each row, and both of its labels, carries a MsgEntry as widget data and shares one mouse
 * listener. On mouse up that listener highlights the row and moves focus to the control that
 * MessageControlMapper has for the row's message.
 */
package ch.fendenix.tax.common.presentation.cd.parts;

import ch.fendenix.tax.common.presentation.cd.TaxmeController;
import ch.fendenix.tax.common.presentation.cd.util.GuiUtil;
import ch.fendenix.tax.common.presentation.cd.util.MessageControlMapper;
import ch.fendenix.tax.common.presentation.cd.widgets.TaxmeComposite;
import ch.fendenix.tax.common.transfer.dto.MessageItemDTO;

import java.util.Collection;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Part that displays messages. The messages can be clicked to focus on the related GUI component.
 */
public class MessagePart extends TaxmeComposite {

    private static final Logger LOG = LoggerFactory.getLogger(MessagePart.class);

    /**
     * Null until the first setContent call; each later call replaces it.
     */
    private ScrolledComposite scrollPanel;

    /**
     * Creates the message part.
     * @param parent the parent composite to add it to
     */
    public MessagePart(Composite parent) {
        super(parent, SWT.BORDER);
        setLayout(new FillLayout());
    }

    /**
     * Sets the messages to be displayed.
     * @param msgs the new messages
     */
    public void setContent(Collection<MessageItemDTO> msgs) {
        if (scrollPanel != null) {
            // Disposing the old panel also disposes every row and listener on it, so rows never
            // pile up across calls.
            scrollPanel.dispose();
        }

        scrollPanel = new ScrolledComposite(this, SWT.V_SCROLL);
        scrollPanel.setExpandVertical(true);
        scrollPanel.setExpandHorizontal(true);

        final Composite msgPanel = new Composite(scrollPanel, SWT.NONE);
        scrollPanel.setContent(msgPanel);
        msgPanel.setBackground(GuiUtil.getColorRegistry().get(GuiUtil.COLOR_WHITE));
        msgPanel.setLayout(new GridLayout(1, false));

        // An empty collection leaves an empty white panel.
        for (MessageItemDTO msg : msgs) {

            Composite rowPanel = new Composite(msgPanel, SWT.NONE);
            rowPanel.setLayoutData(GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).create());
            rowPanel.setLayout(new GridLayout(2, false));

            MsgEntry entry = new MsgEntry(rowPanel, msg);

            // One listener per row, shared by the row panel and its two labels, so a click
            // anywhere in the row has the same effect.
            MouseListener listener = new MouseListener() {

                public void mouseDown(MouseEvent mouseEvent) {
                    // do nothing, use mouseUp instead
                }

                public void mouseUp(MouseEvent mouseEvent) {

                    Control panel = (Control) mouseEvent.getSource();
                    // Works from whichever of the three controls was clicked, because each holds
                    // the same MsgEntry; this local hides the loop's entry.
                    MsgEntry entry = (MsgEntry) panel.getData();

                    // The whole panel is reset to white first, so only the clicked row stays grey.
                    setColor(msgPanel, GuiUtil.getColorRegistry().get(GuiUtil.COLOR_WHITE));
                    setColor(entry.rowPanel, GuiUtil.getColorRegistry().get(GuiUtil.COLOR_GREY_LIGHT));

                    // Without a mapped control the click only moves the highlight.
                    Control ctrl = MessageControlMapper.getInstance().get(entry.msgItem);
                    if (ctrl != null) {
                        ctrl.setFocus();
                    }
                }

                public void mouseDoubleClick(MouseEvent mouseEvent) {
                    // do nothing
                }
            };
            rowPanel.addMouseListener(listener);
            rowPanel.setData(entry);

            Label iconLbl = new Label(rowPanel, SWT.NONE);
            iconLbl.setImage(GuiUtil.createStateImage(msg.getType(), true));
            iconLbl.setBackground(GuiUtil.getColorRegistry().get(GuiUtil.COLOR_WHITE));
            iconLbl.setLayoutData(GridDataFactory.swtDefaults().align(SWT.CENTER, SWT.FILL).grab(false, true).create());
            iconLbl.setData(entry);
            iconLbl.addMouseListener(listener);

            Label msgLbl = new Label(rowPanel, SWT.WRAP);
            msgLbl.setBackground(GuiUtil.getColorRegistry().get(GuiUtil.COLOR_WHITE));
            msgLbl.setImage(GuiUtil.createStateImage(msg.getType(), true));
            // The message value is passed as the only argument to the translation of the key.
            msgLbl.setText(TaxmeController.getInstance().getLocalizationHelper()
                .translate(msg.getKey(), new Object[]{msg.getValue()}));

            msgLbl.setLayoutData(GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).create());
            msgLbl.setData(entry);
            msgLbl.addMouseListener(listener);
        }

        // Also turns the row panels white, which were left at their default background.
        setColor(msgPanel, GuiUtil.getColorRegistry().get(GuiUtil.COLOR_WHITE));

        Point p = msgPanel.computeSize(SWT.DEFAULT, SWT.DEFAULT);
        // The initial minimum height comes from the panel's natural size, before the real width is
        // known.
        scrollPanel.setMinSize(SWT.DEFAULT, p.y);

        scrollPanel.addControlListener(new ControlAdapter() {
            public void controlResized(ControlEvent e) {
                Rectangle r = scrollPanel.getClientArea();
                // Recomputes the size at the current width so wrapped labels get their real
                // height. A narrower panel wraps text onto more lines and raises the minimum
                // height, which brings up the scroll bar.
                scrollPanel.setMinSize(msgPanel.computeSize(r.width, SWT.DEFAULT));
            }
        });

        layout();
    }

    /**
     * Recurses into nested composites and sets the colour directly on all other controls, so a
     * whole row is recoloured.
     */
    private void setColor(Composite composite, Color color) {
        composite.setBackground(color);
        for (Control ctrl : composite.getChildren()) {
            if (ctrl instanceof Composite) {
                setColor((Composite) ctrl, color);
            } else {
                ctrl.setBackground(color);
            }
        }
    }

    private static class MsgEntry {
        final Composite rowPanel;

        final MessageItemDTO msgItem;

        MsgEntry(Composite rowPanel, MessageItemDTO msgItem) {
            // Checked only when assertions are enabled.
            assert rowPanel != null && msgItem != null;
            this.rowPanel = rowPanel;
            this.msgItem = msgItem;
        }
    }
}
