/*
 * Functional callback that writes the model and may throw IOException.
 */
package ch.fendenix.tax.common.presentation.bd.cd;

import java.io.IOException;

@FunctionalInterface
public interface ModelWriter {

	void writeModel() throws IOException;
}
