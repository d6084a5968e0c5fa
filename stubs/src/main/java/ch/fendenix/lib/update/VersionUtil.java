// Stand-in for the maker's update library, written from the callers in the product code.
package ch.fendenix.lib.update;

import ch.fendenix.lib.update.exception.ConfigurationException;
import ch.fendenix.lib.update.xjc.VersionConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

/**
 * Reads and writes the version file {@code config/version.xml} in the product home (the working
 * directory): {@code <versionConfig><appName/><version/><bundledJRE/></versionConfig>}, bundledJRE
 * optional.
 */
public final class VersionUtil {

	/** The product home; updates are installed below it. */
	private static final File HOME = new File("").getAbsoluteFile();

	private VersionUtil() {
	}

	/**
	 * @return the product home
	 */
	static File getHome() {
		return HOME;
	}

	/**
	 * @return the version file
	 */
	static File getVersionFile() {
		return new File(HOME, "config/version.xml");
	}

	/**
	 * Reads the version file.
	 * @return the installed version configuration
	 * @throws ConfigurationException if the file is missing or malformed
	 */
	public static VersionConfig loadVersionConfig() throws ConfigurationException {
		File file = getVersionFile();
		try {
			Element root = new SAXBuilder().build(file).getRootElement();
			String version = root.getChildTextTrim("version");
			if (version == null || version.isEmpty()) {
				throw new ConfigurationException("No version in " + file, null);
			}
			VersionConfig config = new VersionConfig();
			config.setAppName(root.getChildTextTrim("appName"));
			config.setVersion(version);
			config.setBundledJRE(root.getChildTextTrim("bundledJRE"));
			return config;
		} catch (JDOMException | IOException e) {
			throw new ConfigurationException("Cannot read version file " + file, e);
		}
	}

	/**
	 * Writes the version file.
	 * @param config the configuration to store
	 * @throws ConfigurationException if the file cannot be written
	 */
	static void saveVersionConfig(VersionConfig config) throws ConfigurationException {
		Element root = new Element("versionConfig");
		root.addContent(new Element("appName").setText(config.getAppName()));
		root.addContent(new Element("version").setText(config.getVersion()));
		if (config.getBundledJRE() != null) {
			root.addContent(new Element("bundledJRE").setText(config.getBundledJRE()));
		}
		File file = getVersionFile();
		try (OutputStream out = new FileOutputStream(file)) {
			new XMLOutputter(Format.getPrettyFormat()).output(new Document(root), out);
		} catch (IOException e) {
			throw new ConfigurationException("Cannot write version file " + file, e);
		}
	}
}
