package ch.fendenix.tax.common.presentation.cd.help.model;

import ch.fendenix.tax.common.presentation.cd.TaxmeController;
import ch.fendenix.tax.common.presentation.cd.help.event.IModelChangedListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of a node of the help tree (root or item): its child items and the listeners told about its changes.
 */
public abstract class AHelpTopic extends AHelpEntry implements IHelpTopic {

	private final List<HelpItem> items = new ArrayList<>();
	private final List<IModelChangedListener> listeners = new ArrayList<>();

	/**
	 * @return the name in the current language (French for "fr", else German), the other one if that is
	 *         missing, never null
	 */
	public String getName() {
		String de = getNameDE();
		String fr = getNameFR();
		// In French with no nameFR, nameDE is used. With both names null the result is "".
		String name = isFrench() ? (fr != null ? fr : de) : (de != null ? de : fr);
		return name != null ? name : "";
	}

	@Override
	public List<HelpItem> getItems() {
		return items;
	}

	/**
	 * Appends a child, makes this node its parent and tells the listeners ("add").
	 * @param item the new child
	 */
	public void addItem(HelpItem item) {
		items.add(item);
		// The parent is set before the listeners are told, so they see a linked item. The
		// listeners told are those of this node.
		item.setParent(this);
		fire("add");
	}

	/** @param listener told about changes of this node */
	public void addModelChangedListener(IModelChangedListener listener) {
		// A listener is added only once; a duplicate would be told twice.
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	/** @param listener no longer told */
	public void removeModelChangedListener(IModelChangedListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Tells every listener that a property of this node changed.
	 * @param property what changed
	 */
	protected void fire(String property) {
		// The copy lets a listener add or remove listeners while it is being told.
		for (IModelChangedListener l : new ArrayList<>(listeners)) {
			tell(l, property);
		}
	}

	/**
	 * Calls the listener's refreshView for this node's type.
	 * @param listener the listener
	 * @param property what changed
	 */
	protected abstract void tell(IModelChangedListener listener, String property);

	/**
	 * @return true if the application runs in French
	 */
	static boolean isFrench() {
		// The language is read at every call, so names follow a switch of language.
		return "fr".equals(TaxmeController.getInstance().getLanguage());
	}
}
