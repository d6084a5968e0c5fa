package ch.fendenix.tax.common.presentation.cd.resourcetools.treestructure;

import ch.fendenix.tax.common.presentation.cd.help.model.HelpItem;
import ch.fendenix.tax.common.presentation.cd.resourcetools.IToolCommunicationGui;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Asks for the name and html document of a new help tree entry. OK adds it to the shown root (New
 * Root) or below the given item (New Subroot).
 */
public class TreeStructureNewGui extends Dialog {

	private final IToolCommunicationGui callback;

	private final @Nullable HelpItem parentItem;

	private Text name;

	private Text topic;

	/**
	 * @param parentShell the parent shell, may be null
	 * @param callback the help window
	 * @param parentItem the parent of the new entry, null for a new top-level entry
	 */
	public TreeStructureNewGui(@Nullable Shell parentShell, IToolCommunicationGui callback,
		@Nullable HelpItem parentItem) {
		super(parentShell);
		this.callback = callback;
		this.parentItem = parentItem;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		// The title depends only on whether a parent was given. okPressed uses the same test to
		// decide where the new entry goes.
		getShell().setText(parentItem == null ? "New Root" : "New Subroot");
		Composite panel = (Composite) super.createDialogArea(parent);
		// There are three columns: label, field and Browse button. The name field spans the last
		// two columns so that it lines up with the topic field and its button.
		panel.setLayout(new GridLayout(3, false));

		new Label(panel, SWT.NONE).setText("Link Description :");
		name = new Text(panel, SWT.BORDER);
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		data.horizontalSpan = 2;
		data.widthHint = 300;
		name.setLayoutData(data);

		new Label(panel, SWT.NONE).setText("HTML Document : ");
		topic = new Text(panel, SWT.BORDER);
		topic.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		Button browse = new Button(panel, SWT.PUSH);
		browse.setText("Browse");
		browse.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				FileDialog fileBrowser = new FileDialog(getShell(), SWT.OPEN);
				fileBrowser.setFilterExtensions(new String[] {"*.html;*.htm"});
				// The directory and the language are joined exactly as they come, with no
				// separator added between them.
				fileBrowser.setFilterPath(callback.toolGetCurrentMainHelpDirectory() + callback.toolGetCurrentLanguage());
				// only the file name is kept: topics are relative to the language folder
				if (fileBrowser.open() != null) {
					topic.setText(fileBrowser.getFileName());
				}
			}
		});
		return panel;
	}

	@Override
	protected void okPressed() {
		// Name and topic are taken exactly as typed, including when they are empty.
		HelpItem item = new HelpItem();
		item.setName(name.getText());
		item.setTopic(topic.getText());
		if (parentItem == null) {
			callback.toolGetMainHelpModel().addItem(item);
		} else {
			parentItem.addItem(item);
		}
		// The texts are read and the item is added before the base closes the dialog, because
		// closing disposes the text fields.
		super.okPressed();
	}
}
