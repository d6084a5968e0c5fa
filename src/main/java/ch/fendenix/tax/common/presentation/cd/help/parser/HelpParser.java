package ch.fendenix.tax.common.presentation.cd.help.parser;

import java.io.File;

import javax.xml.parsers.SAXParserFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads help.xml into the model of {@link HelpContentHandler}.
 */
public final class HelpParser {

	private static final Logger LOG = LoggerFactory.getLogger(HelpParser.class);

	private HelpParser() {
	}

	/**
	 * Parses the file; a failure is logged and leaves what was read so far.
	 * @param file the help.xml
	 */
	public static void parse(File file) {
		try {
			// A new parser is made for each call. The handler replaces its model at document
			// start, so a failure partway leaves a partial model.
			SAXParserFactory.newInstance().newSAXParser().parse(file, HelpContentHandler.getInstance());
		} catch (Exception e) {
			LOG.error("Error parsing main help " + file, e);
		}
	}
}
