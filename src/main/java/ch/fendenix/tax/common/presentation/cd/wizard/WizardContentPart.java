package ch.fendenix.tax.common.presentation.cd.wizard;

import ch.fendenix.tax.common.presentation.cd.Messages;
import ch.fendenix.tax.common.presentation.cd.TaxmeController;
import ch.fendenix.tax.common.presentation.cd.util.ControlReuseUtil;
import ch.fendenix.tax.common.presentation.cd.util.GuiUtil;
import ch.fendenix.tax.common.transfer.dto.WizardDisplayInfoDTO;

import java.util.Objects;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

/**
 * Scrolled content of the wizard mode. The form part is kept, with its controls reused, while the
 * same form is shown again; another form gets a new form part and a new reuse util.
 */
public class WizardContentPart extends ScrolledComposite {

	private @Nullable WizardFormDataPart formPart;

	private @Nullable ControlReuseUtil controlReuseUtil;

	/** Key of the form shown by {@link #formPart}. */
	private @Nullable String formKey;

	/**
	 * @param parent the sash holding the content
	 */
	public WizardContentPart(Composite parent) {
		super(parent, SWT.H_SCROLL | SWT.V_SCROLL);
		setExpandHorizontal(true);
		setExpandVertical(true);
		setBackground(GuiUtil.getColorRegistry().get(GuiUtil.COLOR_WHITE));
		addControlListener(new ControlAdapter() {

			@Override
			public void controlResized(ControlEvent ev) {
				updateMinSize();
			}
		});
	}

	/**
	 * Shows the form of the DTO.
	 *
	 * @param dto the wizard display
	 */
	public void setContent(WizardDisplayInfoDTO dto) {
		// Reuse needs a live form part that shows the same form key. Objects.equals also lets a
		// null key match a null key.
		boolean reuse = formPart != null && !formPart.isDisposed() && Objects.equals(formKey, dto.getThisKey());
		// Redraw stays off across the rebuild and both layout passes. The finally block turns it
		// back on even when building fails.
		setRedraw(false);
		try {
			if (!reuse) {
				if (formPart != null && !formPart.isDisposed()) {
					formPart.dispose();
				}
				formPart = new WizardFormDataPart(this);
				controlReuseUtil = new ControlReuseUtil();
				formKey = dto.getThisKey();
				// This calls the ScrolledComposite overload that takes a Control, not this method.
				setContent(formPart);
			}
			// The form part and the reuse util are always set together above, so both are present
			// here whether or not the part is reused.
			WizardFormDataPart part = formPart;
			ControlReuseUtil cru = controlReuseUtil;
			cru.start();
			part.setContent(dto, reuse, cru);
			cru.end();
			// Entry buttons are added only to a new part; a reused part keeps the ones added when
			// it was created.
			if (!reuse && dto.getFormItemDTO().getIsTableEntry()) {
				createEntryButtons(part, dto.getNavigationDTO().getThisKey());
			}
			part.layout(true, true);
			updateMinSize();
			// tables set their column widths when first laid out; a second pass sizes them by those
			part.layout(true, true);
			updateMinSize();
			if (!reuse) {
				// Only a newly shown form scrolls back to the top. A refresh of the same form
				// keeps the scroll position.
				setOrigin(0, 0);
			}
		} finally {
			setRedraw(true);
		}
	}

	/**
	 * The navigation is locked on the entry page of a table row: OK goes back to the page of the table, Cancel
	 * restores the model of the snapshot taken when the entry was opened.
	 */
	private static void createEntryButtons(Composite part, String tablePageKey) {
		Composite buttons = new Composite(part, SWT.NONE);
		buttons.setLayout(new RowLayout());
		buttons.setBackground(part.getBackground());
		Button ok = new Button(buttons, SWT.PUSH);
		ok.setText(Messages.configurableTranslate("label.button.ok"));
		ok.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent ev) {
				TaxmeController.getInstance().setDataModelKey(tablePageKey);
			}
		});
		Button cancel = new Button(buttons, SWT.PUSH);
		cancel.setText(Messages.configurableTranslate("label.button.cancel"));
		cancel.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent ev) {
				TaxmeController.getInstance().backtoModelSnapshot();
			}
		});
	}

	/**
	 * The form takes the visible width (long texts wrap) and scrolls vertically.
	 */
	private void updateMinSize() {
		if (formPart == null || formPart.isDisposed()) {
			return;
		}
		Rectangle area = getClientArea();
		// Before the first layout the client area can be 0 wide. SWT.DEFAULT then lets the form
		// take its preferred width instead of being squeezed to nothing.
		setMinSize(formPart.computeSize(area.width > 0 ? area.width : SWT.DEFAULT, SWT.DEFAULT));
	}
}
