/*
 * Reads the expert-display section into a tree of Def nodes and checks it once against the
 * engine's logic model. After that it answers requests for one form or for the navigation column
 * without changing its own fields. roots drives the navigation, and forms serves lookups, link
 * checks and the default form. Each request takes fresh states from the engine and folds them
 * through worst into form, table, entry and group states, so listing the navigation with a data
 * model builds the items of every form listed. A multi-form maps an access key such as Kids[2] to
 * a table row and resolves its relative keys within that row.
 */
package ch.fendenix.tax.common.engine.expertdisplay;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
import ch.fendenix.tax.common.engine.wizarddisplay.DisplayItemUniqueID;
import ch.fendenix.tax.common.transfer.dto.ExpertDisplayInfoDTO;
import ch.fendenix.tax.common.transfer.dto.ExpertDisplayInfoDTO.ButtonDTO;
import ch.fendenix.tax.common.transfer.dto.ExpertDisplayInfoDTO.ImageDTO;
import ch.fendenix.tax.common.transfer.dto.ExpertDisplayInfoDTO.ItemDTO;
import ch.fendenix.tax.common.transfer.dto.ExpertDisplayInfoDTO.LabelDTO;
import ch.fendenix.tax.common.transfer.dto.ExpertDisplayInfoDTO.LinkItemDTO;
import ch.fendenix.tax.common.transfer.dto.ExpertDisplayInfoDTO.NavigationDTO;
import ch.fendenix.tax.common.transfer.dto.ExpertDisplayInfoDTO.TableDTO;
import ch.fendenix.tax.common.transfer.dto.ExpertDisplayInfoDTO.ValueItemDTO;
import ch.fendenix.tax.common.transfer.dto.ExpertDisplayInfoDTO.ValuePositionDTO;
import ch.fendenix.tax.common.transfer.dto.FontDTO;
import ch.fendenix.tax.common.transfer.dto.MessageItemDTO;
import ch.fendenix.tax.common.transfer.dto.ModelItemDTO;
import ch.fendenix.tax.common.transfer.dto.WizardDisplayInfoDTO.LabelAddOnDTO;
import ch.fendenix.tax.common.transfer.failure.InvalidModelItemKeyException;

/**
 * Builds the expert display (positioned forms and their navigation column) from the
 * {@code <expert-display-model>} section of the model. Vocabulary, all data in attributes, positions
 * and sizes in points:
 * <ul>
 * <li>{@code form@key,@name,@image,@icon,@desc,@extra,@table}: a form; with {@code table} a
 * multi-form, one form per table row ({@code key[n]}), whose keys inside are relative to the row.
 * {@code key} alone opens its index page.</li>
 * <li>{@code group@name,@icon,@desc}: a navigation item holding forms; a group holding a multi-form
 * holds only that one and stands for it in the navigation.</li>
 * <li>{@code value@dmk,@x,@y,@w,@h,@widget(text|radio|combo|checkbox|textarea),@align,@size,@bold,@readonly,
 * @help,@autowidth} with {@code pos@value,@x,@y,@w,@h} (relative to the value) per option.</li>
 * <li>{@code label@text,@x,@y,@w,@h,@size,@bold,@align}, {@code link@text,@form,...},
 * {@code button@text,@uri,@dmk,@icon,@target,...}; {@code arg@dmk} children give text arguments (of a
 * form: of its description).</li>
 * <li>{@code table@dmk,@title,@x,@y,@w,@h,@row-height,@header,@readonly} with
 * {@code col@dmk,@title,@x,@w,@widget,@align,@readonly,@help}.</li>
 * </ul>
 */
public class ExpertDisplayBuilder {

	private static final Logger LOG = LoggerFactory.getLogger(ExpertDisplayBuilder.class);

	private static final String FONT_NAME = "Arial";

	/**
	 * Point size of every font without a size attribute; the face is always FONT_NAME.
	 */
	private static final float FONT_SIZE = 9f;

	/**
	 * Scope of all navigation identifiers; form items use the form's requested key as scope
	 * instead.
	 */
	private static final String NAV_SCOPE = "nav";

	/**
	 * Given as the description of the new-entry navigation item, in place of the form's own
	 * description.
	 */
	private static final String NEW_ENTRY_KEY = "label.multiform.new";

	/**
	 * Splits an entry key into form key and row number, e.g. Kids[12] gives Kids and 12; the
	 * greedy first group reaches up to the last bracket pair.
	 */
	private static final Pattern ENTRY_KEY = Pattern.compile("(.+)\\[(\\d+)\\]");

	/**
	 * The list index is the widget type sent to the DTOs: text 0, radio 1, combo 2, checkbox 3,
	 * textarea 4, the same codes LogicModelItem.getItemType returns.
	 */
	private static final List<String> WIDGETS = List.of("text", "radio", "combo", "checkbox", "textarea");

	/**
	 * The list index is the alignment code: left 0, center 1, right 2.
	 */
	private static final List<String> ALIGNS = List.of("left", "center", "right");

	/**
	 * Child tags each tag may hold; handed to readChildren together with read as the reader of
	 * each child.
	 */
	private static final Map<String, Set<String>> CHILDREN = Map.of(
		"expert-display-model", Set.of("form", "group"),
		"group", Set.of("form"),
		"form", Set.of("value", "label", "link", "button", "table", "arg"),
		"value", Set.of("pos"),
		"label", Set.of("arg"),
		"link", Set.of("arg"),
		"table", Set.of("col"));

	/**
	 * Attributes that read rejects when absent or blank.
	 */
	private static final Map<String, List<String>> REQUIRED = Map.of(
		"form", List.of("key"), "group", List.of("name"), "value", List.of("dmk"), "pos", List.of("value"),
		"label", List.of("text"), "link", List.of("text", "form"), "button", List.of("text", "uri"),
		"table", List.of("dmk"), "col", List.of("dmk"), "arg", List.of("dmk"));

	/**
	 * Attributes read validates as floats, so later Def.num calls on them parse without failing.
	 */
	private static final List<String> NUMBERS = List.of("x", "y", "w", "h", "size", "row-height");

	/**
	 * Supplies logic items, applicability, states, messages and row keys; the builder keeps no
	 * data-model state of its own.
	 */
	private final Engine engine;

	/** The top-level forms and groups, in document order. */
	private final List<Def> roots = new ArrayList<>();

	/** Every form by key, in document order. */
	private final Map<String, Def> forms = new LinkedHashMap<>();

	/**
	 * Reads and checks the expert display model.
	 *
	 * @param expertModel the {@code <expert-display-model>} element
	 * @param engine the engine giving logic items, states and table rows
	 * @throws ConstructionException when the model is malformed
	 */
	public ExpertDisplayBuilder(Element expertModel, Engine engine) throws ConstructionException {
		this.engine = engine;
		// read has checked the whole tree before any form key is collected.
		for (Def def : read(expertModel).children) {
			roots.add(def);
			// A group contributes its forms, a top-level form only itself; keys must be unique
			// across both levels.
			for (Def form : "group".equals(def.tag) ? def.children : List.of(def)) {
				if (forms.put(form.get("key"), form) != null) {
					throw new ConstructionException("Expert form defined twice: " + form.get("key"));
				}
			}
			// A group may hold one multi-form alone or only plain forms; a multi-form with any
			// sibling is rejected, since navigation shows such a group as that one multi-form.
			if ("group".equals(def.tag) && def.children.size() != 1 && def.children.stream().anyMatch(Def::isMulti)) {
				throw new ConstructionException("A group with a multi-form holds only that form: " + def.get("name"));
			}
		}
		// firstFormKey needs at least one form.
		if (forms.isEmpty()) {
			throw new ConstructionException("The expert display model has no form");
		}
		// Forms are checked only after all are collected, so a link may target a form defined
		// later.
		for (Def form : forms.values()) {
			checkForm(form);
		}
	}

	/**
	 * Builds one form.
	 *
	 * @param dm the data model
	 * @param key the form key; null = the first form; {@code key[n]} = the entry of table row n of a
	 *        multi-form; a multi-form key alone = its index page
	 * @param locale the display language (texts are translated by the UI)
	 * @param mode 1 screen, 2 print (both give the same form)
	 * @return the form
	 * @throws InvalidModelItemKeyException for an unknown key
	 */
	public ExpertDisplayInfoDTO build(Map<String, ModelItemDTO> dm, @Nullable String key, Locale locale, int mode) {
		String formKey = key == null ? firstFormKey() : key;
		String rowKey = null;
		Def form = forms.get(formKey);
		Matcher m = ENTRY_KEY.matcher(formKey);
		// A key that is no form may be an entry key: its base must be a multi-form and its row
		// number at least 1. Example: Kids[02] on multi-form Kids over table T gives rowKey T[2],
		// while formKey stays Kids[02].
		if (form == null && m.matches() && forms.containsKey(m.group(1)) && forms.get(m.group(1)).isMulti()
			&& Integer.parseInt(m.group(2)) >= 1) {
			form = forms.get(m.group(1));
			rowKey = form.get("table") + "[" + Integer.parseInt(m.group(2)) + "]";
		}
		if (form == null) {
			throw new InvalidModelItemKeyException("Unknown expert form: " + key);
		}
		LOG.debug("Building expert form {}", formKey);
		// The requested key is passed as current, so the matching navigation item comes back
		// selected.
		List<NavigationDTO> nav = navigation(dm, formKey);
		String name = form.get("name", form.get("key"));
		// Index page of a multi-form: no items, and the state of the selected navigation item, the
		// one standing for this multi-form; if several are selected the last wins, and 1 stays
		// when none is.
		if (form.isMulti() && rowKey == null) {
			int state = 1;
			for (NavigationDTO item : nav) {
				if (item.isSelected()) {
					state = item.getState();
				}
			}
			return new ExpertDisplayInfoDTO(formKey, name, null, Collections.emptyList(), nav, state, true);
		}
		// With a rowKey every relative key of the form resolves within that row.
		List<ItemDTO> items = items(dm, form, formKey, rowKey);
		ImageDTO image = form.get("image") == null ? null : new ImageDTO(form.get("image"));
		return new ExpertDisplayInfoDTO(formKey, name, image, items, nav, formState(items), false);
	}

	/**
	 * @param dm the data model, null when no declaration is open (then all states are 1 and
	 *        multi-forms have no entries)
	 * @return the navigation column, nothing selected
	 */
	public List<NavigationDTO> getNavigationItems(@Nullable Map<String, ModelItemDTO> dm) {
		return navigation(dm, null);
	}

	/**
	 * Prefers the first form that is neither extra nor multi; otherwise the first form in model
	 * order, which the constructor ensures exists.
	 */
	private String firstFormKey() {
		for (Def form : forms.values()) {
			if (!form.flag("extra") && !form.isMulti()) {
				return form.get("key");
			}
		}
		return forms.keySet().iterator().next();
	}

	// ---------------------------------------------------------------- navigation

	private List<NavigationDTO> navigation(@Nullable Map<String, ModelItemDTO> dm, @Nullable String current) {
		List<NavigationDTO> result = new ArrayList<>();
		for (Def def : roots) {
			if ("form".equals(def.tag)) {
				result.add(def.isMulti() ? multiNav(dm, def, null, current) : formNav(dm, def, current));
			} else if (def.children.get(0).isMulti()) {
				result.add(multiNav(dm, def.children.get(0), def, current));
			} else {
				List<NavigationDTO> subs = new ArrayList<>();
				for (Def form : def.children) {
					subs.add(formNav(dm, form, current));
				}
				// A group opens its first form, takes the worst state of its non-extra forms, and
				// is selected when any of its forms is.
				result.add(new NavigationDTO(new DisplayItemUniqueID(NAV_SCOPE, "group:" + def.get("name")),
					subs.get(0).getAccessKey(), def.get("name"), navState(subs), false,
					subs.stream().anyMatch(NavigationDTO::isSelected), def.get("icon"), def.get("desc"),
					addOns(def, null), null, null, false, false, subs));
			}
		}
		return result;
	}

	private NavigationDTO formNav(@Nullable Map<String, ModelItemDTO> dm, Def form, @Nullable String current) {
		String key = form.get("key");
		// Without a data model every form shows state 1; with one, the whole form is built only to
		// read its state.
		int state = dm == null ? 1 : formState(items(dm, form, key, null));
		return new NavigationDTO(new DisplayItemUniqueID(NAV_SCOPE, key), key, key, state, form.flag("extra"),
			key.equals(current), form.get("icon"), form.get("desc"), addOns(form, null), null, null, false, false, null);
	}

	/**
	 * A multi-form: one entry per table row and the item for a new entry; shown with the group's
	 * name and icon when it sits in a group.
	 */
	private NavigationDTO multiNav(@Nullable Map<String, ModelItemDTO> dm, Def form, @Nullable Def group,
		@Nullable String current) {
		String key = form.get("key");
		String table = form.get("table");
		List<NavigationDTO> entries = new ArrayList<>();
		// Without a data model there are no entries and the new entry points at row 1.
		String newRowKey = table + "[1]";
		if (dm != null) {
			for (String rowKey : engine.getTableRowKeys(dm, table)) {
				// Only the last index of the row key is used: row T[3] of form Kids gives access
				// key Kids[3].
				String access = key + rowKey.substring(rowKey.lastIndexOf('['));
				// Each entry's state comes from building the form for that row.
				int state = formState(items(dm, form, access, rowKey));
				entries.add(new NavigationDTO(new DisplayItemUniqueID(NAV_SCOPE, access), access, key, state, false,
					access.equals(current), form.get("icon"), form.get("desc"), addOns(form, rowKey), rowKey, null, true,
					true, null));
			}
			newRowKey = engine.getNewRowKey(dm, table);
		}
		String newAccess = key + newRowKey.substring(newRowKey.lastIndexOf('['));
		// The new entry always starts at state 1 and carries NEW_ENTRY_KEY as its description.
		NavigationDTO newEntry = new NavigationDTO(new DisplayItemUniqueID(NAV_SCOPE, key + ".new"), newAccess, key, 1,
			false, newAccess.equals(current), form.get("icon"), NEW_ENTRY_KEY, null, newRowKey, null, false, false, null);
		Def shown = group == null ? form : group;
		// Selected on the index page and on any entry or the new entry, whose access keys all
		// start with the key and a bracket.
		boolean selected = key.equals(current) || current != null && current.startsWith(key + "[");
		// The label is the form key, or the group name inside a group; the state is the worst over
		// existing entries, so it is 1 with no rows.
		return new NavigationDTO(new DisplayItemUniqueID(NAV_SCOPE, key), key, shown.get(group == null ? "key" : "name"),
			navState(entries), false, selected, shown.get("icon"), group == null ? null : group.get("desc"),
			group == null ? null : addOns(group, null), null, newEntry, false, false, entries);
	}

	private static int navState(List<NavigationDTO> items) {
		List<Integer> states = new ArrayList<>();
		for (NavigationDTO item : items) {
			// Extra forms do not count towards the combined state.
			if (!item.isExtraForm()) {
				states.add(item.getState());
			}
		}
		return worst(states);
	}

	// ---------------------------------------------------------------- form items

	private List<ItemDTO> items(Map<String, ModelItemDTO> dm, Def form, String scope, @Nullable String rowKey) {
		List<ItemDTO> result = new ArrayList<>();
		int i = 0;
		for (Def def : form.children) {
			// The running index keeps local ids unique when the same key or text appears twice,
			// e.g. 0:Name and 3:Name; an element with neither uses its tag.
			String local = i++ + ":" + def.get("dmk", def.get("text", def.tag));
			DisplayItemUniqueID uid = new DisplayItemUniqueID(scope, local);
			switch (def.tag) {
			case "value":
				result.add(value(dm, def, uid, resolve(rowKey, def.get("dmk"))));
				break;
			case "label":
				List<LabelAddOnDTO> addOns = addOns(def, rowKey);
				List<Object> values = new ArrayList<>();
				for (LabelAddOnDTO addOn : addOns) {
					// Argument values are read raw from the data model by resolved key; a key
					// absent from it gives null.
					ModelItemDTO mi = dm.get(addOn.getDmk());
					values.add(mi == null ? null : mi.getValue());
				}
				result.add(new LabelDTO(uid, def.num("x"), def.num("y"), def.num("w"), def.num("h"), null, def.get("text"),
					addOns, values, font(def), align(def)));
				break;
			case "link":
				result.add(new LinkItemDTO(uid, def.num("x"), def.num("y"), def.num("w"), def.num("h"), null,
					def.get("text"), addOns(def, rowKey), def.get("form")));
				break;
			case "button":
				result.add(new ButtonDTO(uid, def.num("x"), def.num("y"), def.num("w"), def.num("h"), null, 1,
					def.get("text"), def.get("uri"), def.get("dmk") == null ? null : resolve(rowKey, def.get("dmk")),
					null, def.get("target"), def.get("icon"), null, null));
				break;
			case "table":
				result.add(table(dm, def, uid, resolve(rowKey, def.get("dmk"))));
				break;
			// A form's arg children feed its navigation description and produce no item here.
			default:
				// arg: the form description's arguments
			}
		}
		return result;
	}

	private ValueItemDTO value(Map<String, ModelItemDTO> dm, Def def, DisplayItemUniqueID uid, String dmk) {
		LogicModelItem li = logicItem(dmk);
		ModelItemDTO mi = copy(dm, dmk);
		// A value cannot be edited when marked readonly, computed, or not applicable for the
		// engine.
		boolean readonly = def.flag("readonly") || li.isCalculated() || !engine.isApplicable(dm, dmk);
		List<ValuePositionDTO> positions = null;
		// pos children give one box per option value, relative to the value's box; without them
		// positions stays null.
		if (!def.children.isEmpty()) {
			positions = new ArrayList<>();
			for (Def pos : def.children) {
				positions.add(new ValuePositionDTO(pos.get("value"), pos.num("x"), pos.num("y"), pos.num("w"),
					pos.num("h")));
			}
		}
		// An explicit widget wins over the item's default; read has limited it to WIDGETS, so the
		// index is never -1.
		int type = def.get("widget") == null ? li.getItemType() : WIDGETS.indexOf(def.get("widget"));
		// The help key falls back to the value's key passed through EngineUtil.removeTableIndices.
		return new ValueItemDTO(uid, def.num("x"), def.num("y"), def.num("w"), def.num("h"), null, mi.getState(), dmk, mi,
			type, readonly, li.getConverter(), li.getOptionItems(), positions, font(def), align(def), def.get("help", EngineUtil.removeTableIndices(dmk)),
			def.flag("autowidth"));
	}

	private TableDTO table(Map<String, ModelItemDTO> dm, Def def, DisplayItemUniqueID uid, String tableDmk) {
		boolean applicable = engine.isApplicable(dm, tableDmk);
		boolean readonly = def.flag("readonly") || !applicable;
		FontDTO font = font(def);
		// Column titles and the table title use bold, style 1, at the table's font size.
		FontDTO titleFont = new FontDTO(FONT_NAME, font.getSize(), 1, null, 0f);
		List<TableDTO.ColumnDTO> cols = new ArrayList<>();
		List<LogicModelItem> colItems = new ArrayList<>();
		for (Def col : def.children) {
			// Each column's logic item is looked up under the table key joined to the column key.
			LogicModelItem li = logicItem(tableDmk + "." + col.get("dmk"));
			colItems.add(li);
			int type = col.get("widget") == null ? li.getItemType() : WIDGETS.indexOf(col.get("widget"));
			// Positions and widths are rounded to whole points; a column is read-only when the
			// table is, when it is marked so or when its item is computed. Its uid ends in .col
			// and its zero-based index.
			cols.add(new TableDTO.ColumnDTO(col.get("title", ""), Math.round(col.num("x")), Math.round(col.num("w")), type,
				readonly || col.flag("readonly") || li.isCalculated(), font, null, li.getConverter(), col.get("help"),
				false, col.get("dmk"), align(col), true, null, false, li.isRequired(),
				uid.appendLocal(".col" + cols.size()), null, titleFont));
		}
		List<TableDTO.RowDTO> rows = new ArrayList<>();
		List<Integer> states = new ArrayList<>();
		// Rows come in the engine's order; a cell key is the row key joined to the column key,
		// e.g. T[2].Name.
		for (String rowKey : engine.getTableRowKeys(dm, tableDmk)) {
			List<Object> cells = new ArrayList<>();
			List<Integer> cellStates = new ArrayList<>();
			for (int c = 0; c < cols.size(); c++) {
				String cellDmk = rowKey + "." + def.children.get(c).get("dmk");
				ModelItemDTO mi = copy(dm, cellDmk);
				cellStates.add(mi.getState());
				cells.add(new TableDTO.ValueCellDTO(uid.appendLocal("." + cellDmk), font, cellDmk, mi,
					colItems.get(c).getOptionItems()));
			}
			int rowState = worst(cellStates);
			states.add(rowState);
			rows.add(new TableDTO.RowDTO(uid.appendLocal("." + rowKey), rowKey, false, !readonly, rowState, cells));
		}
		// An editable table gets a trailing empty row at the engine's next row key, with empty
		// values and state 1; it does not count towards the table state.
		if (!readonly) {
			String rowKey = engine.getNewRowKey(dm, tableDmk);
			List<Object> cells = new ArrayList<>();
			for (int c = 0; c < cols.size(); c++) {
				String cellDmk = rowKey + "." + def.children.get(c).get("dmk");
				cells.add(new TableDTO.ValueCellDTO(uid.appendLocal("." + cellDmk), font, cellDmk,
					new ModelItemDTO(null), colItems.get(c).getOptionItems()));
			}
			rows.add(new TableDTO.RowDTO(uid.appendLocal(".empty"), rowKey, true, false, 1, cells));
		}
		// An inapplicable table reports 11 whatever its rows hold; an applicable one without rows
		// reports 1.
		int state = applicable ? worst(states) : 11;
		// Row height defaults to 14 points; the header is shown unless the header attribute is
		// exactly false.
		return new TableDTO(uid, def.num("x"), def.num("y"), def.num("w"), def.num("h"), null, state, tableDmk,
			def.get("title"), titleFont, Math.round(def.num("row-height", 14f)), !"false".equals(def.get("header")),
			readonly, false, cols, rows);
	}

	/**
	 * A copy of the model item with the state and messages the engine keeps for the key (never
	 * the instance in the model, because the UI changes it).
	 */
	private ModelItemDTO copy(Map<String, ModelItemDTO> dm, String dmk) {
		int state = engine.getItemState(dm, dmk);
		List<MessageItemDTO> messages = engine.getItemMessages(dm, dmk);
		ModelItemDTO stored = dm.get(dmk);
		// A key absent from the data model gives an item with a null value but the engine's state
		// and messages.
		return stored == null ? new ModelItemDTO(null, state, messages)
			: stored.clone(stored.getValue(), state, messages);
	}

	private static int formState(List<ItemDTO> items) {
		List<Integer> states = new ArrayList<>();
		for (ItemDTO item : items) {
			// Only values and tables carry states; labels, links and buttons are ignored, so a
			// form of labels alone is 1.
			if (item instanceof ValueItemDTO || item instanceof TableDTO) {
				states.add(item.getState());
			}
		}
		return worst(states);
	}

	/**
	 * @return the worst state (4 error, 3 missing, 2 warning, 1 ok); 11 when all are not applicable;
	 *         1 for none
	 */
	private static int worst(List<Integer> states) {
		// An empty list gives 1; otherwise the result starts at 11, is replaced by the first state
		// in 1 to 4 and then by any higher one. Example: 11, 2, 3 gives 11, then 2, then 3. States
		// outside 1 to 4 never count.
		int result = states.isEmpty() ? 1 : 11;
		for (int state : states) {
			if (state >= 1 && state <= 4 && (result > 4 || state > result)) {
				result = state;
			}
		}
		return result;
	}

	private List<LabelAddOnDTO> addOns(Def def, @Nullable String rowKey) {
		List<LabelAddOnDTO> result = new ArrayList<>();
		for (Def arg : def.children) {
			// Only arg children count; their keys resolve within the row when one is given.
			if ("arg".equals(arg.tag)) {
				result.add(new LabelAddOnDTO(resolve(rowKey, arg.get("dmk"))));
			}
		}
		return result;
	}

	private static String resolve(@Nullable String rowKey, String dmk) {
		// Example: row T[2] and key Name give T[2].Name; outside a row the key is used as it
		// stands.
		return rowKey == null ? dmk : rowKey + "." + dmk;
	}

	private LogicModelItem logicItem(String dmk) {
		LogicModelItem li = engine.getLogicModelItem(dmk);
		// At build time an unknown key is an InvalidModelItemKeyException; at construction
		// checkKey reports the same case as a ConstructionException.
		if (li == null) {
			throw new InvalidModelItemKeyException("Unknown data-model key in the expert model: " + dmk);
		}
		return li;
	}

	private static FontDTO font(Def def) {
		// Bold maps to style 1, plain to 0; size defaults to FONT_SIZE.
		return new FontDTO(FONT_NAME, def.num("size", FONT_SIZE), def.flag("bold") ? 1 : 0, null, 0f);
	}

	private static int align(Def def) {
		// read has limited align to ALIGNS, so indexOf never yields -1.
		return def.get("align") == null ? ExpertDisplayInfoDTO.ALIGN_LEFT : ALIGNS.indexOf(def.get("align"));
	}

	// ---------------------------------------------------------------- reading and checking

	private static Def read(Element element) throws ConstructionException {
		Def def = new Def(element.getTagName());
		// All attributes are copied as strings; the checks below cover only required, numeric,
		// widget and align attributes.
		for (int i = 0; i < element.getAttributes().getLength(); i++) {
			Node attr = element.getAttributes().item(i);
			def.attrs.put(attr.getNodeName(), attr.getNodeValue());
		}
		for (String attr : REQUIRED.getOrDefault(def.tag, List.of())) {
			// A blank value counts as missing.
			if (def.get(attr) == null || def.get(attr).isBlank()) {
				throw new ConstructionException("<" + def.tag + "> needs the attribute " + attr);
			}
		}
		for (String attr : NUMBERS) {
			if (def.get(attr) != null) {
				try {
					// Parsed only to validate; Def.num parses the text again on each use.
					Float.parseFloat(def.get(attr));
				} catch (NumberFormatException e) {
					throw new ConstructionException("<" + def.tag + " " + attr + "> is no number: " + def.get(attr), e);
				}
			}
		}
		if (def.get("widget") != null && !WIDGETS.contains(def.get("widget"))
			|| def.get("align") != null && !ALIGNS.contains(def.get("align"))) {
			throw new ConstructionException("<" + def.tag + "> has an unknown widget or align: " + def.attrs);
		}
		// Children are read through read again, so every level gets the same checks.
		def.readChildren(element, CHILDREN, ExpertDisplayBuilder::read);
		return def;
	}

	private void checkForm(Def form) throws ConstructionException {
		String table = form.get("table");
		// Extra forms are skipped as default form and in group states; a multi-form must not be
		// one.
		if (table != null && form.flag("extra")) {
			throw new ConstructionException("A multi-form cannot be an extra form: " + form.get("key"));
		}
		for (Def def : form.children) {
			String dmk = def.get("dmk");
			if ("value".equals(def.tag) || "table".equals(def.tag)) {
				// Inside a multi-form keys are relative to a row, so they are checked under the
				// table key without row index: table T and dmk Name check T.Name.
				checkKey(table == null ? dmk : table + "." + dmk);
			}
			if ("table".equals(def.tag)) {
				for (Def col : def.children) {
					// Each column key is checked below its table's key.
					checkKey((table == null ? dmk : table + "." + dmk) + "." + col.get("dmk"));
				}
			}
			// A link must name a form key exactly; an entry key such as Kids[2] fails here.
			if ("link".equals(def.tag) && !forms.containsKey(def.get("form"))) {
				throw new ConstructionException("Link to an unknown form: " + def.get("form"));
			}
		}
	}

	private void checkKey(String dmk) throws ConstructionException {
		if (engine.getLogicModelItem(dmk) == null) {
			throw new ConstructionException("Unknown data-model key in the expert model: " + dmk);
		}
	}

	/**
	 * One element of the model: its tag, attributes and child elements.
	 */
	private static final class Def extends ModelDef<Def> {

		private Def(String tag) {
			super(tag);
		}

		private float num(String attr) {
			return num(attr, 0f);
		}

		private float num(String attr, float dflt) {
			// An absent attribute gives dflt; present values of the attributes in NUMBERS were
			// validated by read.
			return attrs.containsKey(attr) ? Float.parseFloat(attrs.get(attr)) : dflt;
		}

		private boolean isMulti() {
			// Only a form element with a table attribute is a multi-form; an expert table element
			// never is.
			return "form".equals(tag) && attrs.containsKey("table");
		}
	}
}
