package ch.fendenix.tax.common.engine.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import ch.fendenix.lib.resource.construct.ConstructionException;

/**
 * One element of a display model (wizard or expert) as the display builders read it: its tag,
 * attributes and child elements.
 *
 * @param <D> the builder's own element type, the type of the children
 */
public class ModelDef<D extends ModelDef<D>> {

	/** The tag name. */
	public final String tag;

	/** The attributes in document order. */
	public final Map<String, String> attrs = new LinkedHashMap<>();

	/** The child elements in document order. */
	public final List<D> children = new ArrayList<>();

	/**
	 * Reads one element of the model with its children.
	 *
	 * @param <D> the builder's element type
	 */
	@FunctionalInterface
	public interface Reader<D> {

		/**
		 * @param element the element
		 * @return what was read
		 * @throws ConstructionException when the element breaks the model's rules
		 */
		D read(Element element) throws ConstructionException;
	}

	/**
	 * @param tag the tag name
	 */
	protected ModelDef(String tag) {
		this.tag = tag;
	}

	/**
	 * @param attr the attribute name
	 * @return its value, null when missing
	 */
	public @Nullable String get(String attr) {
		return attrs.get(attr);
	}

	/**
	 * @param attr the attribute name
	 * @param dflt the value when missing
	 * @return its value, dflt when missing
	 */
	public String get(String attr, String dflt) {
		// dflt applies only when the attribute is absent; a present empty value is returned as it
		// is.
		return attrs.getOrDefault(attr, dflt);
	}

	/**
	 * @param attr the attribute name
	 * @return true when the attribute is "true"
	 */
	public boolean flag(String attr) {
		// The comparison is case-sensitive, so "TRUE" or "yes" give false.
		return "true".equals(attrs.get(attr));
	}

	/**
	 * Reads the child elements of the element, in document order, into the children; each child's tag
	 * is checked before it is read.
	 *
	 * @param element the element this was made from
	 * @param allowed the child tags allowed per tag
	 * @param reader reads one child element
	 * @throws ConstructionException for a child tag not allowed here, or from the reader
	 */
	public void readChildren(Element element, Map<String, Set<String>> allowed, Reader<D> reader)
		throws ConstructionException {
		// Only element nodes are read; text, comments and other nodes are skipped.
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				Element child = (Element) n;
				// A tag without an entry in allowed permits no child elements, so its first child
				// throws.
				if (!allowed.getOrDefault(tag, Set.of()).contains(child.getTagName())) {
					throw new ConstructionException("<" + child.getTagName() + "> is not allowed in <" + tag + ">");
				}
				// Children are appended, so reading the same element twice duplicates them.
				children.add(reader.read(child));
			}
		}
	}
}
