package ch.fendenix.tax.common.engine;

import java.io.Serializable;

/**
 * A file attached to a data-model key.
 */
public class FileData implements Serializable {

	/**
	 * Stays fixed while the serialized form of the class stays the same.
	 */
	private static final long serialVersionUID = 1L;
}
