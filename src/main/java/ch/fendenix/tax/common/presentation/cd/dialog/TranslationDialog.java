/*
 * Edits one resource key in every language held by the translation manager. createDialogArea adds
 * one row per language, sorted by its map key, with a label and a multi-line text filled with that
 * language's value, and records each text by language. okPressed writes each text back into the
 * manager's live Properties, lets the dialog close, then has the manager save.
 */
package ch.fendenix.tax.common.presentation.cd.dialog;

import ch.fendenix.tax.common.presentation.cd.Messages;
import ch.fendenix.tax.common.presentation.cd.resourcetools.TranslationManager;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Tools: edits the text of one resource key in every language; OK writes all resource files.
 */
public class TranslationDialog extends TaxmeTitleAreaDialog {

	private final String key;

	/**
	 * Holds the Text of each language key in the sorted row order, and okPressed reads the values
	 * from here.
	 */
	private final Map<String, Text> texts = new LinkedHashMap<>();

	/**
	 * @param parentShell the parent shell, may be null
	 * @param key the resource key to edit
	 */
	public TranslationDialog(@Nullable Shell parentShell, String key) {
		super(parentShell);
		this.key = key;
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(Messages.configurableTranslate("title.translation"));
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		setTitle(Messages.configurableTranslate("title.translation"));
		setMessage(Messages.configurableTranslate("label.translation.message", key));
		Composite panel = new Composite(parent, SWT.NONE);
		panel.setLayout(new GridLayout(2, false));
		panel.setLayoutData(new GridData(GridData.FILL_BOTH));
		// Copying into a TreeMap sorts the rows by language key and leaves the manager's own map
		// unchanged.
		for (Map.Entry<String, Properties> e : new TreeMap<>(TranslationManager.getInstance().getResourceMap()).entrySet()) {
			new Label(panel, SWT.NONE).setText(e.getKey());
			Text text = new Text(panel, SWT.BORDER | SWT.MULTI | SWT.WRAP | SWT.V_SCROLL);
			GridData data = new GridData(GridData.FILL_HORIZONTAL);
			data.widthHint = 400;
			data.heightHint = 50;
			text.setLayoutData(data);
			// A language without the key shows an empty field, and OK then stores the empty text
			// for that language.
			text.setText(e.getValue().getProperty(key, ""));
			texts.put(e.getKey(), text);
		}
		return panel;
	}

	@Override
	protected void okPressed() {
		Map<String, Properties> resources = TranslationManager.getInstance().getResourceMap();
		for (Map.Entry<String, Text> e : texts.entrySet()) {
			resources.get(e.getKey()).setProperty(key, e.getValue().getText());
		}
		// The texts are read before super.okPressed closes the dialog, because reading a disposed
		// Text throws, and saving comes after the close.
		super.okPressed();
		TranslationManager.getInstance().save();
	}
}
