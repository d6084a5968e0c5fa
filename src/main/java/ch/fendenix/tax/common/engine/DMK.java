package ch.fendenix.tax.common.engine;

import java.io.Serializable;
import java.util.Objects;

/**
 * A data-model key as a value, e.g. {@code Kinder.Kind[2].Name}.
 */
public final class DMK implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String key;

	/**
	 * @param key the data-model key
	 */
	public DMK(String key) {
		this.key = Objects.requireNonNull(key);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof DMK && key.equals(((DMK) obj).key);
	}

	@Override
	public int hashCode() {
		return key.hashCode();
	}

	/**
	 * @return the key
	 */
	@Override
	public String toString() {
		return key;
	}
}
