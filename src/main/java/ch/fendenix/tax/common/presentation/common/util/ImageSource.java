package ch.fendenix.tax.common.presentation.common.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Source of images by name; the caller closes the returned stream.
 */
public interface ImageSource {

	/**
	 * @param name the image name, e.g. a file name
	 * @return a stream of the image data
	 * @throws IOException if the image cannot be read
	 */
	InputStream getImageAsStream(String name) throws IOException;
}
