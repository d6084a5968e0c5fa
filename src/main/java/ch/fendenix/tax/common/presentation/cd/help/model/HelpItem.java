package ch.fendenix.tax.common.presentation.cd.help.model;

import ch.fendenix.tax.common.presentation.cd.help.event.IModelChangedListener;

import java.util.Collections;
import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * An entry of the help tree: a name per language and a topic, the html file relative to
 * {@code <mainhelp.dir><lang>/}. Equality is identity.
 */
public class HelpItem extends AHelpTopic {

	private String topic = "";
	private @Nullable IHelpTopic parent;

	/**
	 * Sets the name of the current language and tells the listeners ("name").
	 * @param name the new name
	 */
	public void setName(String name) {
		// Only the current language's name is written; the other name stays as it was.
		if (isFrench()) {
			setNameFR(name);
		} else {
			setNameDE(name);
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
	public @Nullable IHelpTopic getParent() {
		return parent;
	}

	/** @param parent the parent root or item */
	public void setParent(@Nullable IHelpTopic parent) {
		this.parent = parent;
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
		// An item that is not in its parent's list, or is already at the end, stays put and no
		// event is fired. For example, moveUp on the first item gives 0 - 1 = -1.
		if (i < 0 || i + step < 0 || i + step >= siblings.size()) {
			return;
		}
		// The swap happens in the parent's live list, so the tree itself changes.
		Collections.swap(siblings, i, i + step);
		fire("move");
	}

	/** Removes this item from its parent and tells the listeners ("delete"). */
	public void delete() {
		if (parent != null) {
			parent.getItems().remove(this);
		}
		// "delete" is fired even without a parent. The item's own listeners are told, not the
		// parent's.
		fire("delete");
	}

	@Override
	protected void tell(IModelChangedListener listener, String property) {
		listener.refreshView(this, property);
	}
}
