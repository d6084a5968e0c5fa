package ch.fendenix.tax.common.presentation.cd.help.model;

import ch.fendenix.tax.common.presentation.cd.help.event.IModelChangedListener;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A root of the help tree, shown as one tab of the help window.
 */
public class HelpRoot extends AHelpTopic {

	@Override
	public @Nullable IHelpTopic getParent() {
		// A root is the top of the tree, so it never has a parent.
		return null;
	}

	@Override
	protected void tell(IModelChangedListener listener, String property) {
		listener.refreshView(this, property);
	}
}
