// Stand-in for the maker's library (com.gface.custom), written from the callers in ComboboxPart.
package com.gface.custom;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;

/**
 * Drop-down list with a search field: the user picks an entry or types the start of one and presses
 * Enter, which selects the first entry starting with the typed text. Only a choice of the user fires
 * a selection event, never {@link #setItems(String[])} or {@link #select(int)}.
 */
public class SearchBox extends Combo {

	/**
	 * @param parent parent composite
	 * @param style SWT style, e.g. SWT.BORDER
	 */
	public SearchBox(Composite parent, int style) {
		super(parent, style | SWT.DROP_DOWN);
		addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetDefaultSelected(SelectionEvent ev) {
				selectByPrefix();
			}
		});
	}

	/**
	 * Selects the first entry that starts with the typed text (ignoring case) and reports it as a
	 * selection of the user.
	 */
	private void selectByPrefix() {
		String typed = getText().trim().toLowerCase();
		if (typed.isEmpty()) {
			return;
		}
		String[] items = getItems();
		for (int i = 0; i < items.length; i++) {
			if (items[i].toLowerCase().startsWith(typed)) {
				if (!items[i].equals(getText())) {
					select(i);
					notifyListeners(SWT.Selection, new Event());
				}
				return;
			}
		}
	}

	@Override
	protected void checkSubclass() {
		// subclassing allowed
	}
}
