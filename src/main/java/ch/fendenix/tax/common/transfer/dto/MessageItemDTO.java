package ch.fendenix.tax.common.transfer.dto;

import java.io.Serializable;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A message about a data-model item: a resource key, its {@code {0}} argument and its type. Instances are compared
 * by identity, so the UI can map each message to the control that shows its item.
 */
public class MessageItemDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * There is no equals or hashCode, so two messages with the same key, value and type stay
	 * distinct; the identity map in WizardDisplayInfoDTO keeps each instance once.
	 */
	private final String key;
	private final @Nullable Object value;
	private final int type;

	/**
	 * @param key the resource key of the text
	 * @param value the argument {@code {0}} of the text, may be null
	 * @param type 2 warning, 3 missing value, 4 error
	 */
	public MessageItemDTO(String key, @Nullable Object value, int type) {
		this.key = key;
		this.value = value;
		this.type = type;
	}

	/**
	 * @return the resource key of the text
	 */
	public String getKey() {
		return key;
	}

	/**
	 * @return the argument {@code {0}} of the text, may be null
	 */
	public @Nullable Object getValue() {
		return value;
	}

	/**
	 * @return 2 warning, 3 missing value, 4 error
	 */
	public int getType() {
		return type;
	}

	@Override
	public String toString() {
		// A null value prints as null through string concatenation.
		return "MessageItemDTO[" + key + ", " + value + ", type " + type + "]";
	}
}
