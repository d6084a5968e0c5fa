package ch.fendenix.tax.common.presentation.cd.builders.common;

import ch.fendenix.tax.common.presentation.cd.Messages;
import ch.fendenix.tax.common.presentation.cd.items.IButtonItem;
import ch.fendenix.tax.common.presentation.cd.util.BrowserUtil;
import ch.fendenix.tax.common.presentation.cd.util.ButtonCommand;
import ch.fendenix.tax.common.presentation.cd.util.ButtonCommands;
import ch.fendenix.tax.common.presentation.cd.widgets.TaxmeButton;

import java.util.Collections;
import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Control;

/**
 * Builds the push button of a button item, reused by the item's UID. A click runs the command
 * registered for the button's uri (see {@link ButtonCommands}); a uri without a command is opened as
 * a link.
 */
public class ButtonBuilder extends AControlBuilder {

	private IButtonItem item;

	private TaxmeButton button;

	/**
	 * @param buttonItem the button to build
	 */
	public void init(IButtonItem buttonItem) {
		this.item = buttonItem;
		// Reset so getControl and getTabOrder give null until the next createControl.
		this.button = null;
	}

	@Override
	public void createControl() {
		button = (TaxmeButton) controlReuseUtil.getControl(item.getUID());
		if (button == null) {
			button = new TaxmeButton(parent, SWT.PUSH);
			controlReuseUtil.addControl(item.getUID(), button);
			// The listener keeps the widget, not the item. On a click it reads the item from the
			// data, which every build updates.
			final TaxmeButton created = button;
			button.addSelectionListener(new SelectionAdapter() {

				@Override
				public void widgetSelected(SelectionEvent ev) {
					press((IButtonItem) created.getData());
				}
			});
			// The command is initialised only when the button is created, with the item of that
			// first build.
			ButtonCommand command = ButtonCommands.get(item.getUri());
			if (command != null) {
				command.init(item);
			}
			if (item.isMoveToForeground()) {
				button.moveAbove(null);
			}
		}
		// the listener reads the item from the data, so a reused button runs the current item
		button.setData(item);
		// A null name key gives an empty text.
		button.setText(item.getNameKey() == null ? "" : Messages.configurableTranslate(item.getNameKey(), button));
		Image icon = item.getIcon();
		// Without an icon, a reused button keeps the image it had.
		if (icon != null) {
			button.setImage(icon);
		}
		button.setEnabled(item.isEnabled());
		button.setBackground(item.getBackgroundColor());
		Rectangle bounds = item.getBounds();
		// Absolute bounds, as on expert forms, take priority. Otherwise the button is placed by
		// grid layout data.
		if (bounds != null) {
			button.setBounds(bounds);
		} else {
			GridData gd = new GridData(SWT.BEGINNING, SWT.CENTER, false, false);
			// The span is at least 1, so a colspan of 0 spans one column.
			gd.horizontalSpan = Math.max(1, item.getColspan());
			// The hints are set only when given; otherwise the grid layout uses the default size.
			if (item.getWidth() != null) {
				gd.widthHint = item.getWidth();
			}
			if (item.getHeight() != null) {
				gd.heightHint = item.getHeight();
			}
			button.setLayoutData(gd);
		}
	}

	/**
	 * Runs the command of the button's uri, or opens the uri as a link.
	 */
	private static void press(IButtonItem buttonItem) {
		// The command is looked up at click time. Without a command, a null or empty uri makes the
		// click do nothing.
		ButtonCommand command = ButtonCommands.get(buttonItem.getUri());
		if (command != null) {
			command.execute(buttonItem);
		} else if (buttonItem.getUri() != null && !buttonItem.getUri().isEmpty()) {
			BrowserUtil.launchURI(buttonItem.getUri());
		}
	}

	@Override
	public @Nullable Control getControl() {
		return button;
	}

	/**
	 * @return the button, so it can be reached with the tab key on an expert form
	 */
	@Override
	public @Nullable List<? extends Control> getTabOrder() {
		return button == null ? null : Collections.singletonList(button);
	}
}
