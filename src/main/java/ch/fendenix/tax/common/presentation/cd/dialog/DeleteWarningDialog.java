/*
 * Shows the delete warnings of an update in a title-area dialog that carries a warning message.
 * Each warning becomes a row of a scrollable two-column list: a state icon, then the translated
 * text. The constructor copies the warnings into its own list, so later changes to the caller's
 * collection do not reach the dialog. Each text is the warning key translated with the warning's
 * value as its only argument.
 */
package ch.fendenix.tax.common.presentation.cd.dialog;

import ch.fendenix.tax.common.presentation.cd.Messages;
import ch.fendenix.tax.common.presentation.cd.TaxmeController;
import ch.fendenix.tax.common.presentation.cd.util.GuiUtil;
import ch.fendenix.tax.common.transfer.dto.MessageItemDTO;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Lists the values that a change will delete (because their fields are no longer applicable).
 * OK confirms the deletion, Cancel keeps the old value.
 */
public class DeleteWarningDialog extends TaxmeTitleAreaDialog {

	private final List<MessageItemDTO> warnings;

	/**
	 * @param parent parent shell, may be null
	 * @param warnings the delete warnings of the update
	 */
	public DeleteWarningDialog(@Nullable final Shell parent, final Collection<MessageItemDTO> warnings) {
		super(parent);
		this.warnings = new ArrayList<>(warnings);
	}

	@Override
	protected void configureShell(final Shell shell) {
		super.configureShell(shell);
		shell.setText(Messages.configurableTranslate("title.delete.warning"));
	}

	@Override
	protected Control createDialogArea(final Composite parent) {
		// The base class's area is the parent, so the list sits inside the standard dialog layout
		// below the title.
		Composite area = (Composite) super.createDialogArea(parent);
		setTitle(Messages.configurableTranslate("title.delete.warning"));
		setMessage(Messages.configurableTranslate("message.delete.warning.dialog"), IMessageProvider.WARNING);

		ScrolledComposite sc = new ScrolledComposite(area, SWT.V_SCROLL | SWT.BORDER);
		// The 450 by 180 hint sets the starting size of the scroll area, and grab lets it grow
		// with the dialog.
		sc.setLayoutData(GridDataFactory.fillDefaults().grab(true, true).hint(450, 180).create());
		Composite list = new Composite(sc, SWT.NONE);
		list.setLayout(new GridLayout(2, false));
		for (MessageItemDTO msg : warnings) {
			Label icon = new Label(list, SWT.NONE);
			// The icon follows the warning's type.
			icon.setImage(GuiUtil.createStateImage(msg.getType(), true));
			Label text = new Label(list, SWT.WRAP);
			text.setText(TaxmeController.getInstance().getLocalizationHelper()
				.translate(msg.getKey(), new Object[] { msg.getValue() }));
			// Only the text column grabs the spare width, so long texts wrap next to a fixed icon
			// column.
			text.setLayoutData(GridDataFactory.fillDefaults().grab(true, false).create());
		}
		sc.setContent(list);
		sc.setExpandHorizontal(true);
		sc.setExpandVertical(true);
		// The content fills the scroll area and its minimum size is the list's preferred size. A
		// vertical scroll bar therefore appears only when the list is taller than the area. With
		// no warnings the area stays empty.
		sc.setMinSize(list.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		return area;
	}
}
