package ch.fendenix.tax.common.presentation.cd.util;

import ch.fendenix.tax.common.transfer.dto.MessageItemDTO;

import java.util.IdentityHashMap;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.eclipse.swt.widgets.Control;

/**
 * Remembers which control shows the field a message belongs to, so that a click on the message
 * can put the focus on that field. Filled while the form is built, emptied on every update.
 */
public final class MessageControlMapper {

	private static final MessageControlMapper INSTANCE = new MessageControlMapper();

	/** Message instances are the keys (the display reuses the same instances). */
	private final Map<MessageItemDTO, Control> controls = new IdentityHashMap<>();

	private MessageControlMapper() {
		// singleton
	}

	/**
	 * @return the only instance
	 */
	public static MessageControlMapper getInstance() {
		return INSTANCE;
	}

	/**
	 * @param message a message of a field
	 * @param control the control of the field
	 */
	public void put(final MessageItemDTO message, final Control control) {
		// A later put for the same message instance replaces its control. Equal but distinct
		// message instances keep separate entries.
		controls.put(message, control);
	}

	/**
	 * @param message a message
	 * @return the control of its field, or null when none is known or it is disposed
	 */
	public @Nullable Control get(final MessageItemDTO message) {
		Control control = controls.get(message);
		// A control of an earlier form may already be disposed before reset is called. It is then
		// reported as unknown rather than handed out.
		return control == null || control.isDisposed() ? null : control;
	}

	/**
	 * Forgets all mappings.
	 */
	public void reset() {
		// Clearing also drops the references to the controls of earlier forms.
		controls.clear();
	}
}
