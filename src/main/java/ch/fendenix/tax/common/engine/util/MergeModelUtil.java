package ch.fendenix.tax.common.engine.util;

import ch.fendenix.tax.common.presentation.cd.util.EngineXML;

import java.io.File;
import java.io.IOException;

/**
 * Merges the model sources listed in an {@code xml.conf} into the gzip model file the sessions read, as the build
 * does with {@link EngineXML}.
 */
public class MergeModelUtil {

	private final File baseDir;
	private final File xmlConf;

	/**
	 * @param baseDir the directory the paths in {@code xmlConf} are relative to
	 * @param xmlConf the list of model sources
	 */
	public MergeModelUtil(File baseDir, File xmlConf) {
		this.baseDir = baseDir;
		this.xmlConf = xmlConf;
	}

	/**
	 * Merges the sources into {@code out} and checks the result by building an engine from it.
	 *
	 * @param out the merged gzip model file
	 * @throws IOException if a source cannot be read, the file not be written or the model is malformed
	 */
	public void merge(File out) throws IOException {
		try {
			// The constructor merges and writes the file; the instance itself is not kept.
			new EngineXML(baseDir.getPath(), xmlConf.getPath(), out.getPath());
		} catch (RuntimeException e) {
			// Runtime failures are wrapped so callers deal with a single checked exception, with
			// the cause kept.
			throw new IOException("Failed to merge model " + xmlConf + " into " + out, e);
		}
	}
}
