package ch.fendenix.tax.common.transfer.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * One entry of the data model: the value of a data-model key with its state and messages. The engine never changes an
 * instance that sits in the model; it puts new ones (see {@link #clone(Object, int, List)}).
 */
public class ModelItemDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private final @Nullable Object value;
	private final int state;
	private final List<MessageItemDTO> messages;
	/**
	 * The only mutable field: setTouched changes an item in place, and both clone methods carry
	 * the flag over.
	 */
	private boolean touched;

	/**
	 * Creates an untouched item in state 1 (ok) without messages.
	 *
	 * @param value the value (String, BigDecimal, LocalDate, Boolean), may be null
	 */
	public ModelItemDTO(@Nullable Object value) {
		this(value, 1, null);
	}

	/**
	 * Creates an untouched item.
	 *
	 * @param value the value, may be null
	 * @param state the state code (1 ok, 2 warning, 3 missing value, 4 error, 11 not applicable, 12 hidden)
	 * @param messages the messages of the item; null means none
	 */
	public ModelItemDTO(@Nullable Object value, int state, @Nullable List<MessageItemDTO> messages) {
		this.value = value;
		this.state = state;
		// The caller's list is copied, so its later changes do not reach this item; null or empty
		// shares the one immutable empty list, so getMessages never returns null.
		this.messages = messages == null || messages.isEmpty() ? Collections.<MessageItemDTO>emptyList()
			: Collections.unmodifiableList(new ArrayList<>(messages));
	}

	/**
	 * @return the value, may be null
	 */
	public @Nullable Object getValue() {
		return value;
	}

	/**
	 * @return the state code
	 */
	public int getState() {
		return state;
	}

	/**
	 * @return the messages (unmodifiable, never null)
	 */
	public List<MessageItemDTO> getMessages() {
		return messages;
	}

	/**
	 * @return whether the user has visited or edited the item, so that messages for missing values apply
	 */
	public boolean isTouched() {
		return touched;
	}

	/**
	 * Marks the item as visited or edited by the user.
	 */
	public void setTouched() {
		touched = true;
	}

	/**
	 * @param newValue the value of the new item
	 * @return a new item with this item's state, messages and touched flag and the given value
	 */
	public ModelItemDTO clone(@Nullable Object newValue) {
		// The constructor copies the messages once more, so the two items share only the message
		// instances.
		return clone(newValue, state, messages);
	}

	/**
	 * @param newValue the value of the new item
	 * @param newState the state of the new item
	 * @param newMessages the messages of the new item; null means none
	 * @return a new item with this item's touched flag
	 */
	public ModelItemDTO clone(@Nullable Object newValue, int newState, @Nullable List<MessageItemDTO> newMessages) {
		ModelItemDTO result = new ModelItemDTO(newValue, newState, newMessages);
		// Set after construction because no constructor takes the flag; an item from the
		// constructors always starts untouched.
		result.touched = touched;
		return result;
	}

	@Override
	public String toString() {
		return "ModelItemDTO[" + value + ", state " + state + ", " + messages.size() + " messages"
			+ (touched ? ", touched]" : "]");
	}
}
