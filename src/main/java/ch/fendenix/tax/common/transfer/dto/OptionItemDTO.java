package ch.fendenix.tax.common.transfer.dto;

import java.io.Serializable;

/**
 * One option of a choice item: the value stored in the model and the text shown for it.
 */
public class OptionItemDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The value's equals and hashCode decide which options OptionItemsDTO treats as the same,
	 * since it uses the value as a map key.
	 */
	private final Object value;
	private final Object text;
	/**
	 * When false, text is shown as it is.
	 */
	private final boolean resourceKey;

	/**
	 * @param value the value stored in the model
	 * @param text the text shown, or its resource key
	 * @param resourceKey whether {@code text} is a resource key to translate
	 */
	public OptionItemDTO(Object value, Object text, boolean resourceKey) {
		this.value = value;
		this.text = text;
		this.resourceKey = resourceKey;
	}

	/**
	 * @return the value stored in the model
	 */
	public Object getValue() {
		return value;
	}

	/**
	 * @return the text shown, or its resource key (see {@link #isResourceKey()})
	 */
	public Object getText() {
		return text;
	}

	/**
	 * @return whether {@link #getText()} is a resource key to translate
	 */
	public boolean isResourceKey() {
		return resourceKey;
	}
}
