package ch.fendenix.tax.common.presentation.cd.help.parser;

import ch.fendenix.tax.common.presentation.cd.help.model.HelpItem;
import ch.fendenix.tax.common.presentation.cd.help.model.HelpModel;
import ch.fendenix.tax.common.presentation.cd.help.model.HelpRoot;
import ch.fendenix.tax.common.presentation.cd.help.model.IHelpTopic;

import java.util.ArrayDeque;
import java.util.Deque;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that builds the help model from help.xml: {@code help} (id, nameDE, nameFR) holds
 * {@code helpRoot} elements (same attributes), which hold {@code helpItem} elements (plus topic)
 * nested to any depth. The one instance keeps the last model read.
 */
public final class HelpContentHandler extends DefaultHandler {

	/**
	 * One shared instance: each parse replaces its model, so two parses must not run at once.
	 */
	private static final HelpContentHandler INSTANCE = new HelpContentHandler();

	private HelpModel helpModel = new HelpModel();

	/**
	 * Stack of the open roots and items; the top one is the parent of the next item.
	 */
	private final Deque<IHelpTopic> parents = new ArrayDeque<>();

	private HelpContentHandler() {
	}

	/**
	 * @return the one instance
	 */
	public static HelpContentHandler getInstance() {
		return INSTANCE;
	}

	/**
	 * @return the model last read, an empty one before any parse
	 */
	public HelpModel getHelpModel() {
		return helpModel;
	}

	@Override
	public void startDocument() {
		// Each document starts a new model, and the stack is cleared of anything left by a failed
		// parse. A model handed out earlier is not touched.
		helpModel = new HelpModel();
		parents.clear();
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		// Elements are matched by qName; any other element is skipped.
		switch (qName) {
		case "help":
			helpModel.setId(attributes.getValue("id"));
			helpModel.setNameDE(attributes.getValue("nameDE"));
			helpModel.setNameFR(attributes.getValue("nameFR"));
			break;
		case "helpRoot":
			HelpRoot root = new HelpRoot();
			root.setId(attributes.getValue("id"));
			root.setNameDE(attributes.getValue("nameDE"));
			root.setNameFR(attributes.getValue("nameFR"));
			helpModel.getRoots().add(root);
			parents.push(root);
			break;
		case "helpItem":
			HelpItem item = new HelpItem();
			item.setId(attributes.getValue("id"));
			item.setNameDE(attributes.getValue("nameDE"));
			item.setNameFR(attributes.getValue("nameFR"));
			item.setTopic(attributes.getValue("topic"));
			// An item outside any root gets no parent and is not in the model. It is still pushed,
			// so its end tag pops it.
			IHelpTopic parent = parents.peek();
			if (parent != null) {
				// The item is added directly rather than through addItem, so no "add" events are
				// fired while parsing.
				parent.getItems().add(item);
				item.setParent(parent);
			}
			parents.push(item);
			break;
		default:
			break;
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		// Only the elements that were pushed are popped, which keeps the stack balanced.
		if ("helpRoot".equals(qName) || "helpItem".equals(qName)) {
			parents.pop();
		}
	}
}
