/*
 * Reads the logic-model element in one pass into an ordered map of items and a list of checks. It
 * verifies every expression only after everything is read, so a formula may name an item defined
 * further down. A table cell is stored under its table's key and its own key joined by a dot,
 * right after the table item itself. Attributes are read through optAttr, so a blank attribute
 * counts as absent. Any malformed part ends construction with a ConstructionException, and the
 * getters return what a completed constructor built.
 */
package ch.fendenix.tax.common.engine;

import ch.fendenix.lib.resource.construct.ConstructionException;
import ch.fendenix.tax.common.transfer.dto.OptionItemDTO;
import ch.fendenix.tax.common.transfer.dto.OptionItemsDTO;
import ch.fendenix.tax.common.transfer.dto.convert.AbstractConverter;
import ch.fendenix.tax.common.transfer.dto.convert.BooleanConverter;
import ch.fendenix.tax.common.transfer.dto.convert.ChoiceConverter;
import ch.fendenix.tax.common.transfer.dto.convert.DateConverter;
import ch.fendenix.tax.common.transfer.dto.convert.NumberConverter;
import ch.fendenix.tax.common.transfer.dto.convert.TextConverter;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads the {@code <logic-model>} section: {@code item} (key, type, maxlength, decimals, min, max, required, default,
 * calc, if; {@code option} children with value and text), {@code table} (key, if; {@code item} children with keys
 * relative to the table) and {@code check} (key, if, message, level). Rejects unknown elements, types and
 * attribute values and expressions that do not parse or name unknown keys.
 */
final class LogicModelParser {

	/**
	 * A check: when {@code condition} holds for the item {@code key}, the item gets the message and state
	 * {@code level}.
	 */
	static final class Check {
		/**
		 * Template key of the checked item; verify requires it to name an existing item that is
		 * not a table.
		 */
		final String key;
		final String condition;
		final String message;
		/**
		 * State given when the condition holds; an absent level attribute gives 2, and verify
		 * accepts only 2 to 4.
		 */
		final int level;

		Check(String key, String condition, String message, int level) {
			this.key = key;
			this.condition = condition;
			this.message = message;
			this.level = level;
		}
	}

	/**
	 * Used when an item has no maxlength attribute; it is handed to the text and number
	 * converters.
	 */
	private static final int DEFAULT_MAXLENGTH = 100;
	/**
	 * Number of decimals of a number item without a decimals attribute.
	 */
	private static final int DEFAULT_DECIMALS = 2;

	/**
	 * Insertion-ordered so that model order is kept; put rejects a second item under the same key.
	 */
	private final Map<String, LogicModelItem> items = new LinkedHashMap<>();
	private final List<Check> checks = new ArrayList<>();

	/**
	 * @param logicModel the {@code <logic-model>} element
	 * @throws ConstructionException if the section is malformed
	 */
	LogicModelParser(Element logicModel) throws ConstructionException {
		for (Element e : children(logicModel)) {
			switch (e.getTagName()) {
			case "item":
				addItem(e, null);
				break;
			case "table":
				String key = attr(e, "key");
				// A table item keeps only its key and applicability condition; it has no
				// converter, formula, default or limits.
				put(new LogicModelItem(key, LogicModelItem.TABLE, null, 0, false, null, optAttr(e, "if"), null, null,
						null, null, null));
				for (Element child : children(e)) {
					if (!child.getTagName().equals("item")) {
						throw new ConstructionException("Unexpected <" + child.getTagName() + "> in table " + key);
					}
					// Cell keys are prefixed with the table key, e.g. key Name in table
					// Kinder.Kind becomes Kinder.Kind.Name.
					addItem(child, key);
				}
				break;
			case "check":
				// Key, condition and message are required; only the level has a default.
				checks.add(new Check(attr(e, "key"), attr(e, "if"), attr(e, "message"), intAttr(e, "level", 2)));
				break;
			default:
				throw new ConstructionException("Unexpected <" + e.getTagName() + "> in the logic model");
			}
		}
		// Runs last because an expression may name items that appear later in the model.
		verify();
	}

	/**
	 * @return the items by template key, in model order
	 */
	Map<String, LogicModelItem> getItems() {
		return items;
	}

	/**
	 * @return the checks, in model order
	 */
	List<Check> getChecks() {
		return checks;
	}

	/**
	 * @param parent the parent element
	 * @return its element children, in document order
	 */
	static List<Element> children(Element parent) {
		List<Element> result = new ArrayList<>();
		// Text, comment and other non-element nodes between the tags are skipped.
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				result.add((Element) n);
			}
		}
		return result;
	}

	private void addItem(Element e, @Nullable String tableKey) throws ConstructionException {
		String key = tableKey == null ? attr(e, "key") : tableKey + "." + attr(e, "key");
		String type = attr(e, "type");
		int maxlength = intAttr(e, "maxlength", DEFAULT_MAXLENGTH);
		AbstractConverter<?> converter;
		OptionItemsDTO options = null;
		switch (type) {
		case "text":
			converter = new TextConverter(maxlength);
			break;
		case "number":
			converter = new NumberConverter(intAttr(e, "decimals", DEFAULT_DECIMALS), maxlength);
			break;
		case "date":
			converter = new DateConverter();
			break;
		case "boolean":
			converter = new BooleanConverter();
			break;
		case "choice":
			converter = new ChoiceConverter();
			List<OptionItemDTO> list = new ArrayList<>();
			for (Element o : children(e)) {
				if (!o.getTagName().equals("option")) {
					throw new ConstructionException("Unexpected <" + o.getTagName() + "> in item " + key);
				}
				// Each option needs both a value and a text attribute.
				list.add(new OptionItemDTO(attr(o, "value"), attr(o, "text"), true));
			}
			if (list.isEmpty()) {
				throw new ConstructionException("Choice " + key + " has no options");
			}
			options = new OptionItemsDTO(list);
			break;
		default:
			throw new ConstructionException("Unknown type '" + type + "' of item " + key);
		}
		// Only a choice reads children, as its options; an item of any other type must have none.
		if (!type.equals("choice") && !children(e).isEmpty()) {
			throw new ConstructionException("Item " + key + " may not have child elements");
		}
		Object dflt;
		try {
			// value parses the default by type; a bad number or date surfaces as a
			// RuntimeException and is reported with the item key.
			dflt = value(type, optAttr(e, "default"));
		} catch (RuntimeException ex) {
			throw new ConstructionException("Bad default of item " + key, ex);
		}
		// required is true only for the text true in any case; an absent attribute reads as the
		// empty string and gives false. calc and if stay text here and are parsed by verify.
		put(new LogicModelItem(key, type, tableKey, maxlength, Boolean.parseBoolean(e.getAttribute("required")),
				optAttr(e, "calc"), optAttr(e, "if"), dflt, number(e, "min"), number(e, "max"), options, converter));
	}

	private static @Nullable Object value(String type, @Nullable String text) {
		// No default attribute means no default value.
		if (text == null) {
			return null;
		}
		switch (type) {
		case "number":
			return new BigDecimal(text);
		case "boolean":
			// Any text other than true, ignoring case, gives false instead of an error.
			return Boolean.valueOf(text);
		case "date":
			// A date default must be in ISO form, year-month-day.
			return LocalDate.parse(text);
		default:
			// Text and choice defaults are kept as written.
			return text;
		}
	}

	private void put(LogicModelItem item) throws ConstructionException {
		// Map.put returns the item it replaced, so a non-null result means the key was already
		// taken and construction stops.
		if (items.put(item.getKey(), item) != null) {
			throw new ConstructionException("Duplicate logic-model key " + item.getKey());
		}
	}

	/**
	 * Checks that every expression parses and names only known keys (relative names inside a table row).
	 */
	private void verify() throws ConstructionException {
		for (LogicModelItem item : items.values()) {
			// A cell resolves names relative to its table; a table item is given no context.
			String context = item.isTable() ? null : item.getTableKey();
			verify(item.getCondition(), context, item.getKey());
			verify(item.getCalc(), context, item.getKey());
		}
		for (Check check : checks) {
			LogicModelItem item = items.get(check.key);
			if (item == null || item.isTable()) {
				throw new ConstructionException("Check on unknown item " + check.key);
			}
			if (check.level < 2 || check.level > 4) {
				throw new ConstructionException("Bad level " + check.level + " of check on " + check.key);
			}
			// A check on a cell resolves its names relative to that cell's table.
			verify(check.condition, item.getTableKey(), check.key);
		}
	}

	private void verify(@Nullable String expr, @Nullable String tableKey, String owner) throws ConstructionException {
		if (expr == null) {
			return;
		}
		Expression parsed;
		try {
			parsed = Expression.parse(expr);
		} catch (IllegalArgumentException e) {
			throw new ConstructionException("Bad expression of " + owner + ": " + e.getMessage(), e);
		}
		// Names include the arguments of sum and count, so sum(T.Col) needs T.Col to be a known
		// key. Each name is tried as an absolute key first, then under the table: in table
		// Kinder.Kind a name Alter passes when Kinder.Kind.Alter exists.
		for (String name : parsed.getNames()) {
			if (!items.containsKey(name) && (tableKey == null || !items.containsKey(tableKey + "." + name))) {
				throw new ConstructionException("Expression of " + owner + " names unknown key " + name);
			}
		}
	}

	private static String attr(Element e, String name) throws ConstructionException {
		String v = optAttr(e, name);
		if (v == null) {
			throw new ConstructionException("<" + e.getTagName() + "> without " + name + " attribute");
		}
		return v;
	}

	private static @Nullable String optAttr(Element e, String name) {
		// getAttribute gives the empty string for an absent attribute, so absent and blank both
		// become null.
		String v = e.getAttribute(name).trim();
		return v.isEmpty() ? null : v;
	}

	private static int intAttr(Element e, String name, int dflt) throws ConstructionException {
		String v = optAttr(e, name);
		try {
			// An absent attribute gives dflt; a value such as 12.5 fails Integer.parseInt and is
			// reported with the attribute name.
			return v == null ? dflt : Integer.parseInt(v);
		} catch (NumberFormatException ex) {
			throw new ConstructionException("Bad " + name + " '" + v + "'", ex);
		}
	}

	private static @Nullable BigDecimal number(Element e, String name) throws ConstructionException {
		String v = optAttr(e, name);
		try {
			// An absent attribute means no limit; text that is no decimal number is reported with
			// the attribute name.
			return v == null ? null : new BigDecimal(v);
		} catch (NumberFormatException ex) {
			throw new ConstructionException("Bad " + name + " '" + v + "'", ex);
		}
	}
}
