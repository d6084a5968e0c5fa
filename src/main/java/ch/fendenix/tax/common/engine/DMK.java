package ch.fendenix.tax.common.engine;

import java.io.Serializable;

/**
 * A data-model key as a value, e.g. {@code Kinder.Kind[2].Name}.
 */
public final class DMK implements Serializable {

	/**
	 * Fixed so serialized keys stay readable; changing it rejects earlier streams.
	 */
	private static final long serialVersionUID = 1L;
}
