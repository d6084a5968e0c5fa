package ch.fendenix.tax.common.presentation.cd.util;

import ch.fendenix.tax.common.presentation.cd.items.IButtonItem;

/**
 * A command that a form button runs; it is registered for the button's uri in
 * {@link ButtonCommands}.
 */
public interface ButtonCommand {

	/**
	 * Called once when the button for the command is created.
	 *
	 * @param buttonItem the button
	 */
	void init(IButtonItem buttonItem);

	/**
	 * Called when the button is pressed.
	 *
	 * @param buttonItem the button
	 */
	void execute(IButtonItem buttonItem);
}
