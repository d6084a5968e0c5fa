package ch.fendenix.tax.common.engine;

import java.io.Serializable;

/**
 * Summary of one logic-model item for callers outside the engine.
 */
public class LogicModelItemInfoDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The key without row indices: one key covers the cell of every row, e.g. Kinder.Kind.Name.
	 */
	private final String key;
	private final String type;
	private final boolean calculated;

	/**
	 * @param key the template key (without row indices)
	 * @param type text|number|date|boolean|choice|table
	 * @param calculated true for computed items
	 */
	public LogicModelItemInfoDTO(String key, String type, boolean calculated) {
		this.key = key;
		this.type = type;
		this.calculated = calculated;
	}
}
