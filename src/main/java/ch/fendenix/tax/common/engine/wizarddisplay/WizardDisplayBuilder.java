package ch.fendenix.tax.common.engine.wizarddisplay;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import ch.fendenix.lib.resource.construct.ConstructionException;
import ch.fendenix.tax.common.engine.Engine;
import ch.fendenix.tax.common.engine.LogicModelItem;
import ch.fendenix.tax.common.engine.util.EngineUtil;
import ch.fendenix.tax.common.engine.util.ModelDef;
import ch.fendenix.tax.common.engine.wizarddisplay.items.Item;
import ch.fendenix.tax.common.transfer.dto.ModelItemDTO;
import ch.fendenix.tax.common.transfer.dto.WizardDisplayInfoDTO;
import ch.fendenix.tax.common.transfer.dto.WizardDisplayInfoDTO.AbstractItemDTO;
import ch.fendenix.tax.common.transfer.dto.WizardDisplayInfoDTO.BRItemDTO;
import ch.fendenix.tax.common.transfer.dto.WizardDisplayInfoDTO.ButtonDTO;
import ch.fendenix.tax.common.transfer.dto.WizardDisplayInfoDTO.ColDefItemDTO;
import ch.fendenix.tax.common.transfer.dto.WizardDisplayInfoDTO.FormItemDTO;
import ch.fendenix.tax.common.transfer.dto.WizardDisplayInfoDTO.HeaderItemDTO;
import ch.fendenix.tax.common.transfer.dto.WizardDisplayInfoDTO.HelpItemDTO;
import ch.fendenix.tax.common.transfer.dto.WizardDisplayInfoDTO.ItemItemDTO;
import ch.fendenix.tax.common.transfer.dto.WizardDisplayInfoDTO.LabelAddOnDTO;
import ch.fendenix.tax.common.transfer.dto.WizardDisplayInfoDTO.LabelItemDTO;
import ch.fendenix.tax.common.transfer.dto.WizardDisplayInfoDTO.NavigationDTO;
import ch.fendenix.tax.common.transfer.dto.WizardDisplayInfoDTO.NavigationsItemDTO;
import ch.fendenix.tax.common.transfer.dto.WizardDisplayInfoDTO.RowItemDTO;
import ch.fendenix.tax.common.transfer.dto.WizardDisplayInfoDTO.SectionItemDTO;
import ch.fendenix.tax.common.transfer.dto.WizardDisplayInfoDTO.TableItemDTO;
import ch.fendenix.tax.common.transfer.failure.InvalidModelItemKeyException;

/**
 * Builds the wizard pages from the {@code <wizard-display-model>} section of the model. Vocabulary,
 * all data in attributes:
 * <ul>
 * <li>{@code page@key,@title,@header,@if}: a page (nested pages are its children in the
 * navigation); {@code entry@table,@header}: the page of one row {@code T[n]} of a table, whose keys
 * are relative to the row.</li>
 * <li>{@code section@header,@cols("180,*"),@help,@if} with {@code head@text,@colspan} and
 * {@code row@if} holding {@code label@text,@colspan,@align,@color},
 * {@code field@dmk,@widget(text|radio|combo|checkbox|textarea),@colspan,@rowspan,@align,@layout,@help,@color,@readonly},
 * {@code button} and {@code table}.</li>
 * <li>{@code table@dmk,@header,@colspan,@readonly} with {@code col@dmk,@header,@width,@align};
 * {@code button@text,@uri,@icon,@dmk,@value,@target,@width,@height,@colspan}; {@code br}.</li>
 * <li>{@code arg@dmk}: the arguments {0}, {1} ... of the text of its page, entry, section, head,
 * label, table or col.</li>
 * </ul>
 * Ids are stable between builds: scope = the page key, local = the data-model key or the position.
 */
public class WizardDisplayBuilder {

	private static final Logger LOG = LoggerFactory.getLogger(WizardDisplayBuilder.class);

	/**
	 * Used when the logic item gives a maxlength of 0 or less.
	 */
	private static final int DEFAULT_MAXLENGTH = 100;

	/**
	 * The not-applicable state; worst() ranks only states 1 to 4 and falls back to it.
	 */
	private static final int NOT_APPLICABLE = 11;

	/**
	 * The state of a hidden section or row; states() does not descend into it.
	 */
	private static final int HIDDEN = 12;

	private static final Map<String, Integer> WIDGETS =
		Map.of("text", 0, "radio", 1, "combo", 2, "checkbox", 3, "textarea", 4);

	/**
	 * Tags without an entry here (field, button, br, arg) may hold no child elements.
	 */
	private static final Map<String, Set<String>> CHILDREN = Map.of(
		"wizard-display-model", Set.of("page", "entry"),
		"page", Set.of("page", "section", "label", "table", "button", "br", "arg"),
		"entry", Set.of("section", "label", "table", "button", "br", "arg"),
		"section", Set.of("head", "row", "arg"),
		"head", Set.of("arg"),
		"row", Set.of("label", "field", "button", "table"),
		"label", Set.of("arg"),
		"table", Set.of("col", "arg"),
		"col", Set.of("arg"));

	/**
	 * These attributes must be present and not empty after trimming.
	 */
	private static final Map<String, List<String>> REQUIRED = Map.of(
		"page", List.of("key", "title"), "entry", List.of("table", "header"), "head", List.of("text"),
		"label", List.of("text"), "field", List.of("dmk"), "button", List.of("text", "uri"),
		"table", List.of("dmk"), "col", List.of("dmk"), "arg", List.of("dmk"));

	/**
	 * These attributes must be digit runs, so signs and fractions are rejected.
	 */
	private static final List<String> NUMBERS = List.of("colspan", "rowspan", "width", "height");

	private final Engine engine;

	/** The top-level pages, in document order. */
	private final List<Def> roots = new ArrayList<>();

	/** Every page by key, in document order (depth first). */
	private final Map<String, Def> pages = new LinkedHashMap<>();

	/** The key of the parent page of each nested page. */
	private final Map<String, String> parents = new HashMap<>();

	/** The entry page of each table. */
	private final Map<String, Def> entries = new HashMap<>();

	/** The key of the page that shows each table. */
	private final Map<String, String> tablePages = new HashMap<>();

	/**
	 * Reads and checks the wizard display model.
	 *
	 * @param wizardModel the {@code <wizard-display-model>} element
	 * @param engine the engine giving logic items, states, messages and table rows
	 * @throws ConstructionException when the model is malformed (unknown element or key, missing or
	 *         bad attribute)
	 */
	public WizardDisplayBuilder(Element wizardModel, Engine engine) throws ConstructionException {
		this.engine = engine;
		// read() has already checked the structure of the whole tree, so the children here are
		// only page or entry.
		for (Def def : read(wizardModel).children) {
			if ("page".equals(def.tag)) {
				roots.add(def);
				addPage(def, null);
			} else {
				// Never null, because read() requires the table attribute on an entry.
				String table = def.get("table");
				LogicModelItem item = engine.getLogicModelItem(table);
				if (item == null || !item.isTable()) {
					throw new ConstructionException("<entry> of an unknown table: " + table);
				}
				if (entries.put(table, def) != null) {
					throw new ConstructionException("Two entry pages for the table " + table);
				}
				// The entry's keys are checked relative to its table.
				check(def, table);
			}
		}
		// Entries alone are not enough: build(null) and firstEnabledPage need a page.
		if (pages.isEmpty()) {
			throw new ConstructionException("The wizard display model has no page");
		}
	}

	/**
	 * Builds one page.
	 *
	 * @param dm the data model
	 * @param key the page key; null for the first enabled page; {@code T[n]} for the entry page of
	 *        that table row
	 * @param autoEnable true to show a greyed page too
	 * @return the page
	 * @throws InvalidModelItemKeyException for an unknown key, or a greyed page without autoEnable
	 */
	public WizardDisplayInfoDTO build(Map<String, ModelItemDTO> dm, @Nullable String key, boolean autoEnable) {
		String thisKey = key != null ? key : firstEnabledPage(dm);
		LOG.debug("Building wizard page {}", thisKey);
		FormItemDTO form;
		String navKey;
		if (EngineUtil.endsWithTableIndex(thisKey)) {
			// Kinder.Kind[2] gives the table Kinder.Kind.
			String table = thisKey.substring(0, thisKey.lastIndexOf('['));
			Def entry = entries.get(table);
			if (entry == null) {
				throw new InvalidModelItemKeyException("No entry page for " + thisKey);
			}
			// The row key serves as both id scope and base of relative keys, so each row's
			// controls get their own ids. autoEnable is not consulted for entries.
			form = form(entry, new Ctx(dm, thisKey, table, thisKey), table, true);
			// The navigation marks the page showing the table, or the table key itself when no
			// page shows it.
			navKey = tablePages.getOrDefault(table, table);
		} else {
			Def page = pages.get(thisKey);
			if (page == null) {
				throw new InvalidModelItemKeyException("Unknown wizard page " + thisKey);
			}
			if (!autoEnable && !isEnabled(dm, thisKey)) {
				throw new InvalidModelItemKeyException("Wizard page not enabled: " + thisKey);
			}
			form = form(page, new Ctx(dm, thisKey, null, null), thisKey, false);
			navKey = thisKey;
		}
		// The navigation is rebuilt on every call, which builds the form of every enabled page.
		WizardDisplayInfoDTO dto = new WizardDisplayInfoDTO(form, new NavigationDTO(navKey, navigation(dm, roots, true)),
			thisKey);
		WizardDisplayInfoDTO.collectMessagesOnWizardDisplayForm(form);
		return dto;
	}

	// ---------------------------------------------------------------- pages and navigation

	private String firstEnabledPage(Map<String, ModelItemDTO> dm) {
		for (String key : pages.keySet()) {
			if (isEnabled(dm, key)) {
				return key;
			}
		}
		// When no page is enabled, the first page is taken; the constructor ensures one exists.
		return pages.keySet().iterator().next();
	}

	private boolean isEnabled(Map<String, ModelItemDTO> dm, String key) {
		String parent = parents.get(key);
		// A page is enabled only when all its ancestors are; this recurses once per nesting level.
		return (parent == null || isEnabled(dm, parent)) && engine.evaluateCondition(pages.get(key).get("if"), dm, null);
	}

	/**
	 * A page's state is the worst state of its fields and tables and of its enabled sub pages, 11
	 * when it is greyed or everything on it is not applicable.
	 */
	private List<NavigationsItemDTO> navigation(Map<String, ModelItemDTO> dm, List<Def> defs, boolean parentEnabled) {
		List<NavigationsItemDTO> result = new ArrayList<>();
		for (Def page : defs) {
			String key = page.get("key");
			// The same rule as isEnabled, passed down from the parent instead of being evaluated
			// again.
			boolean enabled = parentEnabled && engine.evaluateCondition(page.get("if"), dm, null);
			List<Def> subPages = new ArrayList<>();
			for (Def child : page.children) {
				if ("page".equals(child.tag)) {
					subPages.add(child);
				}
			}
			// Sub pages go first because their states feed into this page's state.
			List<NavigationsItemDTO> children = navigation(dm, subPages, enabled);
			// A disabled page stays 11 whatever it contains.
			int state = NOT_APPLICABLE;
			if (enabled) {
				List<Integer> states = new ArrayList<>();
				states(form(page, new Ctx(dm, key, null, null), key, false).getChildren(), states);
				for (NavigationsItemDTO child : children) {
					states.add(child.getState());
				}
				state = worst(states);
			}
			result.add(new NavigationsItemDTO(key, page.get("title"), state, children));
		}
		return result;
	}

	private static void states(List<? extends AbstractItemDTO> items, List<Integer> out) {
		for (AbstractItemDTO item : items) {
			// Fields and tables count their own state, sections and rows count their contents;
			// labels, buttons and br are ignored.
			if (item instanceof ItemItemDTO || item instanceof TableItemDTO) {
				out.add(item.getState());
			} else if (item instanceof SectionItemDTO && item.getState() != HIDDEN) {
				states(((SectionItemDTO) item).getRows(), out);
			} else if (item instanceof RowItemDTO && item.getState() != HIDDEN) {
				states(((RowItemDTO) item).getCols(), out);
			}
		}
	}

	/**
	 * @return the worst of the states 1 to 4; 11 when there are states but all are 11 or 12; 1 for
	 *         none
	 */
	private static int worst(List<Integer> states) {
		int worst = 0;
		for (int s : states) {
			// States outside 1 to 4 are ignored: [2, 11, 4] gives 4, [11, 12] gives 11, and []
			// gives 1.
			if (s <= 4 && s > worst) {
				worst = s;
			}
		}
		return worst > 0 ? worst : states.isEmpty() ? 1 : NOT_APPLICABLE;
	}

	// ---------------------------------------------------------------- items

	private FormItemDTO form(Def page, Ctx c, String name, boolean isTableEntry) {
		List<AbstractItemDTO> children = new ArrayList<>();
		int i = 0;
		for (Def d : page.children) {
			// Every child advances the counter, including nested pages and args, so inserting any
			// child shifts the ids of those after it.
			String path = "c" + i++;
			switch (d.tag) {
			case "section":
				children.add(section(d, c, path));
				break;
			case "br":
				children.add(new BRItemDTO(c.uid(path)));
				break;
			case "label":
			case "table":
			case "button":
				children.add(cell(d, c, path));
				break;
			default:
				// nested pages and arguments are no form children
			}
		}
		List<Integer> states = new ArrayList<>();
		states(children, states);
		// Header falls back to title, then to name; an entry always has a header because read()
		// requires it.
		return new FormItemDTO(c.uid("form"), worst(states), name, page.get("header", page.get("title", name)),
			addOns(page, c), isTableEntry, children);
	}

	private SectionItemDTO section(Def s, Ctx c, String path) {
		List<ColDefItemDTO> coldefs = null;
		if (s.get("cols") != null) {
			coldefs = new ArrayList<>();
			// read() has validated the pattern, so "180,*" gives two columns with widths 180 and
			// *.
			for (String width : s.get("cols").split(",")) {
				// The size is read before the add, so the columns are numbered col0, col1 and so
				// on.
				coldefs.add(new ColDefItemDTO(c.uid(path + ".col" + coldefs.size()), 1, width.trim(), null, null, null));
			}
		}
		List<HeaderItemDTO> headers = new ArrayList<>();
		List<RowItemDTO> rows = new ArrayList<>();
		for (Def d : s.children) {
			if ("head".equals(d.tag)) {
				headers.add(new HeaderItemDTO(c.uid(path + ".h" + headers.size()), 1, d.get("text"), d.num("colspan", 1),
					addOns(d, c)));
			} else if ("row".equals(d.tag)) {
				String rowPath = path + ".r" + rows.size();
				List<AbstractItemDTO> cols = new ArrayList<>();
				for (Def cell : d.children) {
					cols.add(cell(cell, c, rowPath + ".c" + cols.size()));
				}
				// The condition is tested with the row key, so on an entry page it applies to that
				// row.
				rows.add(new RowItemDTO(c.uid(rowPath), c.test(d.get("if")) ? 1 : HIDDEN, cols, null, false));
			}
		}
		return new SectionItemDTO(c.uid(path), c.test(s.get("if")) ? 1 : HIDDEN, s.get("header"), addOns(s, c), headers,
			rows, coldefs, coldefs == null ? 1 : coldefs.size(), s.get("help") == null ? null : new HelpItemDTO(s.get("help")));
	}

	/**
	 * @return the item of a label, field, button or table
	 */
	private AbstractItemDTO cell(Def d, Ctx c, String path) {
		switch (d.tag) {
		case "label":
			return new LabelItemDTO(c.uid(path), 1, d.get("text"), d.num("colspan", 1), d.get("align"), d.get("color"),
				addOns(d, c));
		case "field":
			// The field's id is its resolved key, not its path, so two fields with the same key on
			// one page share an id.
			return field(d, c, c.resolve(d.get("dmk")), d.num("colspan", 1), true);
		case "button":
			String dmk = d.get("dmk") == null ? null : c.resolve(d.get("dmk"));
			// A button without dmk is always in state 1.
			return new ButtonDTO(c.uid(path), dmk == null || engine.isApplicable(c.dm, dmk) ? 1 : NOT_APPLICABLE,
				d.get("text"), d.get("uri"), d.get("icon"), dmk, d.get("value") == null ? null : c.resolve(d.get("value")),
				d.get("target"), d.integer("width"), d.integer("height"), d.num("colspan", 1));
		default:
			// Only table gets here, since CHILDREN allows no other tags in these places.
			return table(d, c);
		}
	}

	/**
	 * @param d a field, or the column of a table cell
	 * @param dmk the resolved data-model key
	 */
	private ItemItemDTO field(Def d, Ctx c, String dmk, int colspan, boolean validateIfLeftEmpty) {
		// Row-resolved and column keys are only known at build time, so an unknown key is reported
		// here.
		LogicModelItem item = engine.getLogicModelItem(dmk);
		if (item == null) {
			throw new InvalidModelItemKeyException("Unknown data-model key " + dmk);
		}
		ModelItemDTO m = c.dm.get(dmk);
		String layout = d.get("layout");
		// Fields flagged readonly and calculated items are both read-only.
		return new ItemItemDTO(c.uid(dmk), engine.getItemState(c.dm, dmk), dmk, m == null ? null : m.getValue(),
			d.flag("readonly") || item.isCalculated(), engine.getItemMessages(c.dm, dmk), item.getConverter(),
			item.getOptionItems(), d.get("widget") == null ? item.getItemType() : WIDGETS.get(d.get("widget")),
			item.getMaxlength() > 0 ? item.getMaxlength() : DEFAULT_MAXLENGTH, colspan, d.num("rowspan", 1),
			d.get("align"), d.get("color"), d.get("help", EngineUtil.removeTableIndices(dmk)),
			layout == null ? null : "horizontal".equals(layout) ? Item.Layout.HORIZONTAL : Item.Layout.VERTICAL, validateIfLeftEmpty);
	}

	/**
	 * A table lists its existing rows (not editable in place; an entry page edits a row) and the
	 * row a new entry gets. Its state is the worst row state, 11 when the table is not applicable. A
	 * read-only table offers only the visualize button, which opens the entry page of the selected row.
	 */
	private TableItemDTO table(Def t, Ctx c) {
		String dmk = c.resolve(t.get("dmk"));
		boolean readonly = t.flag("readonly");
		List<Def> cols = new ArrayList<>();
		List<ColDefItemDTO> coldefs = new ArrayList<>();
		for (Def d : t.children) {
			if ("col".equals(d.tag)) {
				coldefs.add(new ColDefItemDTO(c.uid(dmk + ".col" + cols.size()), 1, d.get("width"), d.get("align"),
					d.get("header"), addOns(d, c)));
				cols.add(d);
			}
		}
		List<RowItemDTO> rows = new ArrayList<>();
		List<Integer> rowStates = new ArrayList<>();
		for (String rowKey : engine.getTableRowKeys(c.dm, dmk)) {
			// Existing rows use their row key as id, so their controls follow the row; they are
			// deletable unless the table is read-only.
			RowItemDTO row = row(cols, c, rowKey, c.uid(rowKey), !readonly, true);
			rows.add(row);
			rowStates.add(row.getState());
		}
		// The new row is not deletable and its cells are not validated while empty.
		RowItemDTO emptyRow = row(cols, c, engine.getNewRowKey(c.dm, dmk), c.uid(dmk + ".new"), false, false);
		// An applicable table without rows gets state 1.
		int state = engine.isApplicable(c.dm, dmk) ? worst(rowStates) : NOT_APPLICABLE;
		return new TableItemDTO(c.uid(dmk), state, dmk, t.get("header"), addOns(t, c), coldefs, rows, emptyRow,
			t.num("colspan", 1), t.num("rowspan", 1), t.get("align"), false, false, readonly);
	}

	private RowItemDTO row(List<Def> cols, Ctx c, String rowKey, DisplayItemUniqueID uid, boolean deletable,
		boolean existing) {
		List<AbstractItemDTO> cells = new ArrayList<>();
		List<Integer> states = new ArrayList<>();
		for (Def col : cols) {
			// The column key is appended to the row key, e.g. Kinder.Kind[2] and Name give
			// Kinder.Kind[2].Name.
			ItemItemDTO cell = field(col, c, rowKey + "." + col.get("dmk"), 1, existing);
			cells.add(cell);
			states.add(cell.getState());
		}
		// The new row always has state 1, whatever its cells' states.
		return new RowItemDTO(uid, existing ? worst(states) : 1, cells, rowKey, deletable);
	}

	private static List<LabelAddOnDTO> addOns(Def d, Ctx c) {
		List<LabelAddOnDTO> result = new ArrayList<>();
		for (Def arg : d.children) {
			if ("arg".equals(arg.tag)) {
				// Document order gives the argument numbers {0}, {1} and so on.
				result.add(new LabelAddOnDTO(c.resolve(arg.get("dmk"))));
			}
		}
		return result;
	}

	// ---------------------------------------------------------------- reading and checking

	private void addPage(Def page, @Nullable String parent) throws ConstructionException {
		String key = page.get("key");
		// Keys must be unique across all nesting levels, not just among siblings.
		if (pages.put(key, page) != null) {
			throw new ConstructionException("Wizard page defined twice: " + key);
		}
		if (parent != null) {
			parents.put(key, parent);
		}
		// check() skips sub pages, since each one is checked in its own addPage call.
		check(page, null);
		for (Def child : page.children) {
			if ("page".equals(child.tag)) {
				addPage(child, key);
			} else if ("table".equals(child.tag)) {
				// The first page in document order wins when a table is shown on several pages.
				// The key is the unresolved dmk.
				tablePages.putIfAbsent(child.get("dmk"), key);
			} else if ("section".equals(child.tag)) {
				for (Def row : child.children) {
					for (Def cell : row.children) {
						if ("table".equals(cell.tag)) {
							tablePages.putIfAbsent(cell.get("dmk"), key);
						}
					}
				}
			}
		}
	}

	/**
	 * Checks that the keys of a page or entry (without its sub pages) name logic-model items.
	 *
	 * @param table the table of an entry page, null for a page
	 */
	private void check(Def def, @Nullable String table) throws ConstructionException {
		for (Def d : def.children) {
			if ("page".equals(d.tag)) {
				continue;
			}
			String dmk = d.get("dmk");
			// Column keys are relative to their table, so they are checked below rather than here.
			if (dmk != null && !"col".equals(d.tag)) {
				String key = resolve(dmk, table, null);
				LogicModelItem item = engine.getLogicModelItem(key);
				// The tag and the item kind must agree: a table needs a table item, any other
				// element a non-table item.
				if (item == null || "table".equals(d.tag) != item.isTable()) {
					throw new ConstructionException("<" + d.tag + " dmk=\"" + dmk + "\"> names no "
						+ ("table".equals(d.tag) ? "table" : "item") + " of the logic model");
				}
				if ("table".equals(d.tag)) {
					for (Def col : d.children) {
						// Column keys are resolved against the already-resolved table key.
						if ("col".equals(col.tag) && engine.getLogicModelItem(key + "." + col.get("dmk")) == null) {
							throw new ConstructionException("Unknown column " + col.get("dmk") + " of the table " + key);
						}
					}
				}
			}
			check(d, table);
		}
	}

	private String resolve(String dmk, @Nullable String table, @Nullable String rowKey) {
		// A column of the table is taken as relative, e.g. Name in the entry of Kinder.Kind gives
		// Kinder.Kind[2].Name for row 2, or Kinder.Kind.Name without a row; other keys stay
		// absolute.
		if (table != null && engine.getLogicModelItem(table + "." + dmk) != null) {
			return (rowKey != null ? rowKey : table) + "." + dmk;
		}
		return dmk;
	}

	private static Def read(Element element) throws ConstructionException {
		Def def = new Def(element.getTagName());
		for (int i = 0; i < element.getAttributes().getLength(); i++) {
			Node attr = element.getAttributes().item(i);
			// Values are trimmed, so " 2 " passes the number check and a blank value fails the
			// required check.
			def.attrs.put(attr.getNodeName(), attr.getNodeValue().trim());
		}
		for (String attr : REQUIRED.getOrDefault(def.tag, List.of())) {
			if (def.get(attr) == null || def.get(attr).isEmpty()) {
				throw new ConstructionException("<" + def.tag + "> needs the attribute " + attr);
			}
		}
		for (String attr : NUMBERS) {
			if (def.get(attr) != null && !def.get(attr).matches("\\d+")) {
				throw new ConstructionException("<" + def.tag + " " + attr + "> is no number: " + def.get(attr));
			}
		}
		// cols must be a comma list of numbers or *, e.g. "180, *"; these checks apply to every
		// tag carrying the attribute.
		if (def.get("cols") != null && !def.get("cols").matches("\\s*(\\d+|\\*)\\s*(,\\s*(\\d+|\\*)\\s*)*")
			|| def.get("widget") != null && !WIDGETS.containsKey(def.get("widget"))
			|| def.get("layout") != null && !List.of("horizontal", "vertical").contains(def.get("layout"))
			|| def.get("align") != null && !List.of("left", "center", "right").contains(def.get("align"))) {
			throw new ConstructionException("<" + def.tag + "> has a bad cols, widget, layout or align: " + def.attrs);
		}
		def.readChildren(element, CHILDREN, WizardDisplayBuilder::read);
		return def;
	}

	/**
	 * What a build needs besides the model element: the data model, the id scope, and for an entry
	 * page the table and the row its keys are relative to.
	 */
	private final class Ctx {

		private final Map<String, ModelItemDTO> dm;

		private final String scope;

		private final @Nullable String table;

		private final @Nullable String rowKey;

		private Ctx(Map<String, ModelItemDTO> dm, String scope, @Nullable String table, @Nullable String rowKey) {
			this.dm = dm;
			this.scope = scope;
			this.table = table;
			this.rowKey = rowKey;
		}

		private String resolve(String dmk) {
			return WizardDisplayBuilder.this.resolve(dmk, table, rowKey);
		}

		private boolean test(@Nullable String condition) {
			// The row key is passed so that conditions on an entry page refer to that row.
			return engine.evaluateCondition(condition, dm, rowKey);
		}

		private DisplayItemUniqueID uid(String local) {
			return new DisplayItemUniqueID(scope, local);
		}
	}

	/**
	 * One element of the model: tag, attributes and child elements.
	 */
	private static final class Def extends ModelDef<Def> {

		private Def(String tag) {
			super(tag);
		}

		private int num(String attr, int dflt) {
			// read() lets only digits through for these attributes.
			return attrs.containsKey(attr) ? Integer.parseInt(attrs.get(attr)) : dflt;
		}

		private @Nullable Integer integer(String attr) {
			return attrs.containsKey(attr) ? Integer.valueOf(attrs.get(attr)) : null;
		}
	}
}
