/*
 * Writes the in-memory help model out as a pretty-printed XML file named help.xml in the
 * configured main help directory. createRootElement is the entry point: it builds a new "help"
 * element, adds a "helpRoot" element for each HelpRoot, and recursively nests a "helpItem" element
 * for each HelpItem, then calls saveXMLFile. The tree under construction lives in the rootElement
 * field, so addHelpRoot and saveXMLFile depend on createRootElement having set it first. An id or
 * name that is null or whitespace-only is left out as an attribute.
 */
package ch.fendenix.tax.common.presentation.cd.help.parser;

import ch.fendenix.tax.common.presentation.cd.TaxmeConfig;
import ch.fendenix.tax.common.presentation.cd.help.model.HelpItem;
import ch.fendenix.tax.common.presentation.cd.help.model.HelpModel;
import ch.fendenix.tax.common.presentation.cd.help.model.HelpRoot;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HelpModelBuilder {

    private static final Logger LOG = LoggerFactory.getLogger(HelpModelBuilder.class);
    private static HelpModelBuilder current = null;
    /**
     * Replaced on each createRootElement call, so every build starts from an empty tree;
     * addHelpRoot throws NullPointerException if it runs before this is set.
     */
    private Element rootElement; // Element of model

    public static HelpModelBuilder singleton() {
        if (current == null) {
            return new HelpModelBuilder();
        } else {
            return current;
        }
    }

    /**
     * Create JDOM root-Element of the help model data.
     *
     */
    public void createRootElement(HelpModel model) {
        // A null model builds nothing and writes no file, so any existing help.xml stays as it
        // was.
        if (model == null) {
            return;
        }

        rootElement = new Element("help");

        String id = model.getId();
        String nameFr = model.getNameFR();
        String nameDe = model.getNameDE();

        // Attributes of Help-Element
        if (!isBlank(id)) {
            rootElement.setAttribute("id", id);
        }

        if (!isBlank(nameFr)) {
            rootElement.setAttribute("nameFR", nameFr);
        }

        if (!isBlank(nameDe)) {
            rootElement.setAttribute("nameDE", nameDe);
        }

        // Add HelpRoots to the root-Elements
        for (int i = 0; i < model.getRoots().size(); i++) {
            addHelpRoot(
                model.getRoots().get(i)
            );
        }

        // Saving is part of building: each call with a non-null model overwrites help.xml.
        saveXMLFile();
    }

    /**
     * Create JDOM Root-Element of a helproot.
     *
     */
    public void addHelpRoot(HelpRoot helpRoot) {
        Element helpRootElement = new Element("helpRoot");

        String id = helpRoot.getId();
        String nameFr = helpRoot.getNameFR();
        String nameDe = helpRoot.getNameDE();

        // Create Attributes
        if (!isBlank(id)) {
            helpRootElement.setAttribute("id", id);
        }

        if (!isBlank(nameFr)) {
            helpRootElement.setAttribute("nameFR", nameFr);
        }

        if (!isBlank(nameDe)) {
            helpRootElement.setAttribute("nameDE", nameDe);
        }

        // Add helpItems to helpRootElement
        for (int i = 0; i < helpRoot.getItems().size(); i++) {
            addHelpItem(
                helpRootElement,
                helpRoot.getItems().get(i)
            );
        }

        // The helpRoot element is attached only after all its items have been added beneath it.
        rootElement.addContent(helpRootElement);
    }

    /**
     * Create JDOM Help-Element of a helpItem.
     *
     */
    public void addHelpItem(Element parentItem, HelpItem item) {
        Element helpItemElement = new Element("helpItem");

        String id = item.getId();
        String nameFr = item.getNameFR();
        String nameDe = item.getNameDE();
        String topic = item.getTopic();

        // Create Attributes
        if (!isBlank(id)) {
            helpItemElement.setAttribute("id", id);
        }

        if (!isBlank(nameFr)) {
            helpItemElement.setAttribute("nameFR", nameFr);
        }

        if (!isBlank(nameDe)) {
            helpItemElement.setAttribute("nameDE", nameDe);
        }

        // Unlike id and names, topic is set without a blank check.
        helpItemElement.setAttribute("topic", topic);

        // Add helpItems to helpItemElement
        for (int i = 0; i < item.getItems().size(); i++) {
            addHelpItem(
                helpItemElement,
                item.getItems().get(i)
            );
        }

        parentItem.addContent(helpItemElement);
    }

    /**
     * Save model in XML file.
     *
     */
    public void saveXMLFile() {
        Document doc = new Document(rootElement);

        XMLOutputter outputter = new XMLOutputter(
            Format.getPrettyFormat()
        );

        // The directory and file name are joined by plain string concatenation, so getMainhelpDir
        // must end with a path separator or the name is fused onto the directory's last segment.
        File model = new File(
            TaxmeConfig.getMainhelpDir() + "help.xml"
        );

        // Any earlier help.xml is removed before the new one is written.
        if (model.exists()) {
            model.delete();
        }

        // try-with-resources closes the stream; write failures are only logged, so the caller gets
        // no sign that the file was not written.
        try (OutputStream out = new BufferedOutputStream(
                new FileOutputStream(model)
            )) {
            outputter.output(doc, out);
            out.flush();
        } catch (FileNotFoundException e) {
            LOG.error("Error saving XML help file: ", e);
        } catch (IOException e) {
            LOG.error("Error saving XML help file: ", e);
        }
    }

    /**
     * True for null, for "", and for whitespace-only values such as "  ", because the trimmed
     * string is empty.
     */
    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
