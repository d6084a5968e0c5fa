package ch.fendenix.tax.common.presentation.cd.util;

import ch.fendenix.tax.common.engine.DataResourceBase;
import ch.fendenix.tax.common.engine.util.ResourceProvider;
import ch.fendenix.tax.common.presentation.cd.TaxmeConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.io.Reader;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Implementation of a {@link ResourceProvider} that resolves resources from the filesystem.<p>
 * The actual location where files will be looked up can be configured using the <code>resources.cd.dir</code>
 * configuration property; if no property was set, the <code>config/cd/resources/</code> directory relative to the
 * current working directory will be used instead.
 */
public class FileSystemResourceProvider implements ResourceProvider {

	/**
	 * The directory is read once per instance. The relative default resolves against the current
	 * working directory.
	 */
	private final File resourceDir = new File(TaxmeConfig.getString("resources.cd.dir", "config/cd/resources/"));

	@Override
	@SuppressWarnings("resource")
	public @NonNull Reader getReader(@NonNull String path) {
		final File resourceFile = new File(resourceDir, path);
		try {
			// The caller owns the returned Reader and must close it.
			return new InputStreamReader(new FileInputStream(resourceFile), DataResourceBase.RESOURCES_CHARSET);
		} catch (FileNotFoundException e) {
			// FileInputStream also throws this for directories and unreadable files. The cause is
			// not attached, so only the path is reported.
			throw new IllegalArgumentException("No file found at location: " + resourceFile);
		}
	}

}
