package ch.fendenix.tax.common.engine;

import java.util.Map;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Lookup of configuration data the program reads next to the model, e.g. the lines of the 2D barcode.
 */
public interface DataResource {

	/**
	 * @param code the name of the resource, e.g. {@code barcode}
	 * @param param a lookup parameter, may be null
	 * @param param2 a second lookup parameter, may be null
	 * @return the data of the resource
	 * @throws IllegalArgumentException if there is no such resource
	 */
	@SuppressWarnings("rawtypes")
	Map get(String code, @Nullable Object param, @Nullable Object param2);
}
