/*
 * Abstract composite that builds push buttons for actions. Each button runs its action with its
 * NLS key as the argument and shows the action's translated label, tooltip and optional image.
 * When the part uses a GridLayout, each button also gets a zoomed size hint. All buttons share one
 * static scrolling focus listener.
 */
package ch.fendenix.tax.common.presentation.cd.parts;

import ch.fendenix.tax.common.presentation.cd.Messages;
import ch.fendenix.tax.common.presentation.cd.action.ActionBase;
import ch.fendenix.tax.common.presentation.cd.util.GuiUtil;
import ch.fendenix.tax.common.presentation.cd.util.OsSupport;
import ch.fendenix.tax.common.presentation.cd.util.ScrollingFocusListener;
import ch.fendenix.tax.common.presentation.cd.widgets.TaxmeButton;
import ch.fendenix.tax.common.presentation.cd.widgets.TaxmeComposite;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * base for composites holding action buttons
 */
public abstract class ButtonsPart extends TaxmeComposite {

    /**
     * Shared by every ButtonsPart instance and subclass; it is added to each created button.
     */
    protected static final ScrollingFocusListener focusListener = new ScrollingFocusListener();

    public ButtonsPart(Composite parent) {
        this(parent, SWT.NONE);
    }

    public ButtonsPart(Composite parent, int style) {
        super(parent, style);
    }

    protected TaxmeButton createButton(final ActionBase action) {
        // The default width hint is 150 on macOS and 130 elsewhere, before zooming.
        return createButton(action, OsSupport.isMacOs() ? 150 : 130);
    }

    protected TaxmeButton createButton(final ActionBase action, int width) {
        final TaxmeButton button = new TaxmeButton(this, SWT.PUSH);
        button.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent event) {
                // The button's data holds the action's NLS key, set below, so the action receives
                // that key.
                action.run(button.getData());
            }
        });
        button.addFocusListener(focusListener);
        button.setFont(GuiUtil.getFontRegistry()
                              .get("font.normal"));
        if (action.getImageDescriptor() != null) {
            final Image img = action.getImageDescriptor()
                                    .createImage();
            button.setImage(img);
            // SWT images are operating system resources that are not freed with the button, so the
            // image made for it is disposed when the button is.
            button.addDisposeListener(new DisposeListener() {
                @Override
                public void widgetDisposed(DisposeEvent ev) {
                    if (!img.isDisposed()) {
                        img.dispose();
                    }
                }
            });
        }
        button.setText(
            Messages.configurableTranslate(action.getNlsKey(), button));
        button.setToolTipText(action.getDescription());
        button.setData(action.getNlsKey());
        // Layout data is only set for a GridLayout; with another layout the button gets no size
        // hints.
        if (getLayout() instanceof GridLayout) {
            GridData gd = new GridData();
            // A negative width leaves widthHint at SWT.DEFAULT, so the layout picks the width; a
            // width of zero is kept and not zoomed.
            if (width >= 0) {
                gd.widthHint = width;
            }
            if (OsSupport.isWindowsOs()) {
                gd.heightHint = 20;
            }
            // Unset hints stay at SWT.DEFAULT, so only set hints are zoomed; on Windows the height
            // becomes GuiUtil.zoom(20) plus 5.
            if (gd.heightHint > 0) {
                gd.heightHint = GuiUtil.zoom(gd.heightHint) + 5;
            }
            if (gd.widthHint > 0) {
                gd.widthHint = GuiUtil.zoom(gd.widthHint);
            }

            button.setLayoutData(gd);
        }
        return button;
    }
}
