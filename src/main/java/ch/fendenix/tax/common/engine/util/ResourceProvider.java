package ch.fendenix.tax.common.engine.util;

import java.io.Reader;

/**
 * Source of the text resources read by a {@link ch.fendenix.tax.common.engine.DataResourceBase}.
 */
public interface ResourceProvider {

	/**
	 * @param path the resource name relative to the provider's root
	 * @return a reader over the resource; the caller closes it
	 * @throws IllegalArgumentException if there is no such resource
	 */
	Reader getReader(String path);
}
