package ch.fendenix.tax.common.presentation.cd.help.model;

import ch.fendenix.tax.common.presentation.cd.help.event.IModelChangedListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * An entry of the help tree: a name per language and a topic, the html file relative to
 * {@code <mainhelp.dir><lang>/}. Equality is identity.
 */
public class HelpItem implements IHelpTopic {

	private @Nullable String id;
	private @Nullable String nameDE;
	private @Nullable String nameFR;
	private String topic = "";
	private @Nullable IHelpTopic parent;
	private final List<HelpItem> items = new ArrayList<>();
	private final List<IModelChangedListener> listeners = new ArrayList<>();

	/** @return the id (target of help links), may be null */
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
	 * @return the name in the current language, never null
	 */
	public String getName() {
		return HelpRoot.nameIn(nameDE, nameFR);
	}

	/**
	 * Sets the name of the current language and tells the listeners ("name").
	 * @param name the new name
	 */
	public void setName(String name) {
		if (HelpRoot.isFrench()) {
			nameFR = name;
		} else {
			nameDE = name;
		}
		fire("name");
	}

	/** @return the topic file name, "" when none */
	public String getTopic() {
		return topic;
	}

	/**
	 * Sets the topic and tells the listeners ("topic").
	 * @param topic the html file name; null is taken as ""
	 */
	public void setTopic(@Nullable String topic) {
		this.topic = topic != null ? topic : "";
		fire("topic");
	}

	@Override
	public List<HelpItem> getItems() {
		return items;
	}

	@Override
	public @Nullable IHelpTopic getParent() {
		return parent;
	}

	/** @param parent the parent root or item */
	public void setParent(@Nullable IHelpTopic parent) {
		this.parent = parent;
	}

	/**
	 * Appends a child, makes this item its parent and tells the listeners ("add").
	 * @param item the new child
	 */
	public void addItem(HelpItem item) {
		items.add(item);
		item.setParent(this);
		fire("add");
	}

	/** Swaps this item with the sibling before it; nothing at the top. */
	public void moveUp() {
		move(-1);
	}

	/** Swaps this item with the sibling after it; nothing at the bottom. */
	public void moveDown() {
		move(1);
	}

	private void move(int step) {
		if (parent == null) {
			return;
		}
		List<HelpItem> siblings = parent.getItems();
		int i = siblings.indexOf(this);
		if (i < 0 || i + step < 0 || i + step >= siblings.size()) {
			return;
		}
		Collections.swap(siblings, i, i + step);
		fire("move");
	}

	/** Removes this item from its parent and tells the listeners ("delete"). */
	public void delete() {
		if (parent != null) {
			parent.getItems().remove(this);
		}
		fire("delete");
	}

	/** @param listener told about changes of this item */
	public void addModelChangedListener(IModelChangedListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	/** @param listener no longer told */
	public void removeModelChangedListener(IModelChangedListener listener) {
		listeners.remove(listener);
	}

	private void fire(String property) {
		for (IModelChangedListener l : new ArrayList<>(listeners)) {
			l.refreshView(this, property);
		}
	}
}
