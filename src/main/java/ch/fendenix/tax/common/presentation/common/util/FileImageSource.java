package ch.fendenix.tax.common.presentation.common.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads images from the files of one directory.
 */
public class FileImageSource implements ImageSource {

	private final File dir;

	/**
	 * @param dir the directory holding the images
	 */
	public FileImageSource(File dir) {
		this.dir = dir;
	}

	@Override
	public InputStream getImageAsStream(String name) throws IOException {
		// The name is resolved against dir; closing the returned stream closes the file.
		return new BufferedInputStream(new FileInputStream(new File(dir, name)));
	}
}
