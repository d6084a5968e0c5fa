package ch.fendenix.tax.common.presentation.cd.parts;

import ch.fendenix.tax.common.presentation.cd.Messages;
import ch.fendenix.tax.common.presentation.cd.resourcetools.TranslationManager;
import ch.fendenix.tax.common.presentation.cd.widgets.TaxmeComposite;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * Panel of the translation tool: lists the resource keys used by the current screen with their
 * text in every language; a double click opens the translation dialog for the key.
 */
public class TranslationPart extends TaxmeComposite {

	private final Table table;

	/** Languages of the columns after the key column, fixed at the first content. */
	private List<String> languages;

	/**
	 * @param parent the tab folder or sash holding the panel
	 */
	public TranslationPart(Composite parent) {
		super(parent, SWT.NONE);
		setLayout(new FillLayout());
		table = new Table(this, SWT.SINGLE | SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.H_SCROLL);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		new TableColumn(table, SWT.LEFT).setText(Messages.translate("label.translation.key"));
		table.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetDefaultSelected(SelectionEvent ev) {
				if (ev.item instanceof TableItem) {
					// Column 0 holds the key.
					TranslationManager.getInstance().translate(((TableItem) ev.item).getText(0));
				}
			}
		});
	}

	/**
	 * Lists the keys, sorted, with their texts.
	 *
	 * @param keys the resource keys
	 */
	public void setContent(Set<String> keys) {
		if (isDisposed()) {
			return;
		}
		Map<String, Properties> resources = TranslationManager.getInstance().getResourceMap();
		if (languages == null) {
			// Language columns are created only once, sorted by name, so a language added to the
			// resources later gets no column.
			languages = new ArrayList<>(new TreeSet<>(resources.keySet()));
			for (String language : languages) {
				new TableColumn(table, SWT.LEFT).setText(language);
			}
		}
		// Redraw is off while the rows are rebuilt and must be turned back on at the end.
		table.setRedraw(false);
		table.removeAll();
		// The TreeSet sorts the keys and drops duplicates.
		for (String key : new TreeSet<>(keys)) {
			TableItem item = new TableItem(table, SWT.NONE);
			item.setText(0, key);
			for (int i = 0; i < languages.size(); i++) {
				Properties texts = resources.get(languages.get(i));
				// A language without this key, or with no resources at all, shows an empty cell.
				String value = texts == null ? null : texts.getProperty(key);
				item.setText(i + 1, value == null ? "" : value);
			}
		}
		// Every column is packed after filling, so that the widths fit the new texts.
		for (TableColumn column : table.getColumns()) {
			column.pack();
		}
		table.setRedraw(true);
	}
}
