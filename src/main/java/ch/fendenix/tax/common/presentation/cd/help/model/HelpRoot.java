package ch.fendenix.tax.common.presentation.cd.help.model;

import ch.fendenix.tax.common.presentation.cd.TaxmeController;
import ch.fendenix.tax.common.presentation.cd.help.event.IModelChangedListener;

import java.util.ArrayList;
import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A root of the help tree, shown as one tab of the help window.
 */
public class HelpRoot implements IHelpTopic {

	private @Nullable String id;
	private @Nullable String nameDE;
	private @Nullable String nameFR;
	private final List<HelpItem> items = new ArrayList<>();
	private final List<IModelChangedListener> listeners = new ArrayList<>();

	/** @return the id, may be null */
	public @Nullable String getId() {
		return id;
	}

	/** @param id the id */
	public void setId(@Nullable String id) {
		this.id = id;
	}

	/** @return the German name */
	public @Nullable String getNameDE() {
		return nameDE;
	}

	/** @param nameDE the German name */
	public void setNameDE(@Nullable String nameDE) {
		this.nameDE = nameDE;
	}

	/** @return the French name */
	public @Nullable String getNameFR() {
		return nameFR;
	}

	/** @param nameFR the French name */
	public void setNameFR(@Nullable String nameFR) {
		this.nameFR = nameFR;
	}

	/**
	 * @return the name in the current language (French for "fr", else German), never null
	 */
	public String getName() {
		return nameIn(nameDE, nameFR);
	}

	@Override
	public List<HelpItem> getItems() {
		return items;
	}

	@Override
	public @Nullable IHelpTopic getParent() {
		return null;
	}

	/**
	 * Appends an item, makes this root its parent and tells the listeners ("add").
	 * @param item the new item
	 */
	public void addItem(HelpItem item) {
		items.add(item);
		item.setParent(this);
		for (IModelChangedListener l : new ArrayList<>(listeners)) {
			l.refreshView(this, "add");
		}
	}

	/** @param listener told about changes of this root */
	public void addModelChangedListener(IModelChangedListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	/** @param listener no longer told */
	public void removeModelChangedListener(IModelChangedListener listener) {
		listeners.remove(listener);
	}

	/**
	 * @return true if the application runs in French
	 */
	static boolean isFrench() {
		return "fr".equals(TaxmeController.getInstance().getLanguage());
	}

	/**
	 * Picks the name of the current language, the other one if that is missing.
	 */
	static String nameIn(@Nullable String de, @Nullable String fr) {
		String name = isFrench() ? (fr != null ? fr : de) : (de != null ? de : fr);
		return name != null ? name : "";
	}
}
