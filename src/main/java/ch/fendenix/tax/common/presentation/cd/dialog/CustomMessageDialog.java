/*
 * Shows a JFace message dialog whose message is an SWT Link, so anchors in the text open the main
 * help through HelpMainhelpAction with the anchor's target. The key-based constructors translate
 * title and message through Messages and keep the message key and arguments, which
 * createMessageArea translates again for the Link. The text-based constructors pass their strings
 * straight through and leave the key null, so the plain message is shown. When a bounds rectangle
 * is given and the centerPopups setting is on, configureShell sizes the shell from it and centers
 * it on the current monitor.
 */
package ch.fendenix.tax.common.presentation.cd.dialog;

import ch.fendenix.tax.common.presentation.cd.Messages;
import ch.fendenix.tax.common.presentation.cd.TaxmeConfig;
import ch.fendenix.tax.common.presentation.cd.action.menu.HelpMainhelpAction;
import ch.fendenix.tax.common.presentation.cd.util.DialogUtil;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;

public class CustomMessageDialog extends MessageDialog {

	/**
	 * Optional shell size; it stays null with the constructors that take none, and configureShell
	 * then keeps the default size.
	 */
	private Rectangle bounds = null;
	/**
	 * Null with the text-based constructors, which makes createMessageArea fall back to the
	 * message field.
	 */
	private String messageKey;
	private Object[] msgArgs;

	public CustomMessageDialog(Shell shell, int image, String titleKey, Object[] titleArgs, int defButton,
			String messageKey, Object[] msgArgs, String[] buttons) {
		super(shell, Messages.translate(titleKey, titleArgs), null, Messages.translate(messageKey, msgArgs), image,
				buttons, defButton);
		this.messageKey = messageKey;
		this.msgArgs = msgArgs;
	}

	public CustomMessageDialog(Shell shell, int image, String titleKey, Object[] titleArgs, int defButton,
			String messageKey, Object[] msgArgs, String[] buttons, Rectangle bounds) {
		super(shell, Messages.translate(titleKey, titleArgs), null, Messages.translate(messageKey, msgArgs), image,
				buttons, defButton);
		this.bounds = bounds;
		this.messageKey = messageKey;
		this.msgArgs = msgArgs;
	}

	
	public CustomMessageDialog(Shell parentShell, String title, Image titleImage, String message, int dialogMessageType,
			String[] buttons, int defaultIndex) {
		super(parentShell, title, titleImage, message, dialogMessageType, buttons, defaultIndex);
	}

	
	public CustomMessageDialog(Shell parentShell, String title, Image titleImage, String message, int dialogMessageType,
			String[] buttons, int defaultIndex, Rectangle bounds) {
		super(parentShell, title, titleImage, message, dialogMessageType, buttons, defaultIndex);
		this.bounds  = bounds;
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		if (TaxmeConfig.getBoolean("centerPopups")) {
			if(bounds != null){
				// Bounds are applied before centering so the centering step starts from the
				// requested width and height; the x and y given here may then be replaced.
				shell.setBounds(bounds.x, bounds.y, bounds.width, bounds.height);
				DialogUtil.centerInCurrentMonitor(shell);
			}
		}
	}

	@Override
	protected Control createMessageArea(Composite composite) {
		
		 // Click and default selection share this handler; for an SWT Link, event.text is the href
		 // of the chosen anchor, or its text when it has no href, and that string goes to the help
		 // action.
		 SelectionListener openHelpLst = new SelectionListener() {
			 @Override
			public void widgetDefaultSelected(SelectionEvent event) {
				widgetSelected(event);
			}
			 @Override
			public void widgetSelected(SelectionEvent event) {
				HelpMainhelpAction help = new HelpMainhelpAction(getShell(), event.text);
				help.run();
			}
		 };
		 
	        // Follows the image-plus-message layout of the JFace base class, but puts a Link where
	        // the base puts a Label, so anchors can be clicked.
	        Image dialogImage = getImage();
	        if (dialogImage != null) {
	            imageLabel = new Label(composite, SWT.NULL);
	            // Gives the image the label's background so its transparent parts blend with the
	            // dialog.
	            dialogImage.setBackground(imageLabel.getBackground());
	            imageLabel.setImage(dialogImage);
	            GridDataFactory.fillDefaults().align(SWT.CENTER, SWT.BEGINNING).applyTo(imageLabel);
	        }
	        if (message != null) {
	            Link link = new Link(composite, getMessageLabelStyle());
	            // Uses the same key and arguments the constructor translated for the base class.
	            if(messageKey != null){
	            	link.setText(Messages.translate(messageKey,msgArgs));
	            }else{
	            	link.setText(message);
	            }
	            link.addSelectionListener(openHelpLst);
	            // The width hint is the JFace minimum message width in dialog units, so with the
	            // wrap style from getMessageLabelStyle long text wraps instead of widening the
	            // dialog.
	            GridDataFactory.fillDefaults().align(SWT.FILL, SWT.BEGINNING).grab(true, false).hint(
	                    convertHorizontalDLUsToPixels(IDialogConstants.MINIMUM_MESSAGE_AREA_WIDTH), SWT.DEFAULT)
	                    .applyTo(link);
	        }
	        // Returns the composite rather than the link, as the base message area does.
	        return composite;
	}
}
