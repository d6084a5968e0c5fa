package ch.fendenix.tax.common.engine;

import ch.fendenix.lib.resource.construct.ConstructionException;
import ch.fendenix.tax.common.engine.expertdisplay.Barcode2DDataDTO;
import ch.fendenix.tax.common.engine.expertdisplay.Barcode2DGenerator;
import ch.fendenix.tax.common.engine.expertdisplay.ExpertDisplayBuilder;
import ch.fendenix.tax.common.engine.util.EngineUtil;
import ch.fendenix.tax.common.engine.wizarddisplay.WizardDisplayBuilder;
import ch.fendenix.tax.common.transfer.dto.ExpertDisplayInfoDTO;
import ch.fendenix.tax.common.transfer.dto.MessageItemDTO;
import ch.fendenix.tax.common.transfer.dto.ModelItemDTO;
import ch.fendenix.tax.common.transfer.dto.PersistenceReadDTO;
import ch.fendenix.tax.common.transfer.dto.UpdateResultDTO;
import ch.fendenix.tax.common.transfer.dto.WizardDisplayInfoDTO;
import ch.fendenix.tax.common.transfer.failure.InvalidModelItemKeyException;

import java.io.IOException;
import java.io.StringReader;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The rule engine of a declaration, built from the merged model XML ({@code <model-root>} with
 * {@code <logic-model>}, {@code <wizard-display-model>} and {@code <expert-display-model>}).
 * <p>
 * The data model is the caller's map of data-model keys to {@link ModelItemDTO}s; table rows are {@code T[n]}, their
 * cells {@code T[n].Col}. The engine computes the calculated items, the applicability and the state and messages of
 * every input item (1 ok, 2 warning, 3 missing value, 4 error, 11 not applicable) and stores them in the model. It
 * never changes a ModelItemDTO that sits in the model: it puts new ones, and every key it changes goes into the undo
 * map of its result with the previous DTO (null when the key was absent). The displays are built by the
 * {@link WizardDisplayBuilder} and the {@link ExpertDisplayBuilder}.
 */
public final class Engine {

	private static final Logger LOG = LoggerFactory.getLogger(Engine.class);

	/**
	 * States ordered by severity from 1 to 4; 11 stands outside that order.
	 */
	private static final int OK = 1;
	private static final int WARNING = 2;
	private static final int MISSING = 3;
	private static final int ERROR = 4;
	private static final int NOT_APPLICABLE = 11;

	private static final String MSG_REQUIRED = "error.required";
	private static final String MSG_RANGE = "error.range";
	private static final String MSG_DELETE = "message.delete.warning";

	/**
	 * What a change does with filled values that stop being applicable: warn and apply nothing, delete them, or
	 * keep them (state 11).
	 */
	private enum Deletion {
		WARN, FORCE, KEEP
	}

	/**
	 * The wizard page of a request and the model changes made for it.
	 */
	public static final class WizardDisplayInfoDTOAndChanges {

		private final WizardDisplayInfoDTO wizardDisplayInfoDTO;
		private final Map<String, ModelItemDTO> undoInformations;

		WizardDisplayInfoDTOAndChanges(WizardDisplayInfoDTO dto, Map<String, ModelItemDTO> undoInformations) {
			this.wizardDisplayInfoDTO = dto;
			this.undoInformations = undoInformations;
		}

		/**
		 * @return the page
		 */
		public WizardDisplayInfoDTO getWizardDisplayInfoDTO() {
			return wizardDisplayInfoDTO;
		}

		/**
		 * @return the previous DTOs of the keys changed for the page; building a page changes nothing, so empty
		 */
		public Map<String, ModelItemDTO> getUndoInformations() {
			return undoInformations;
		}
	}

	/**
	 * The expert form of a request; building it changes nothing in the model.
	 */
	public static final class ExpertDisplayInfoDTOAndChanges {

		private final ExpertDisplayInfoDTO expertDisplayInfoDTO;

		ExpertDisplayInfoDTOAndChanges(ExpertDisplayInfoDTO dto) {
			this.expertDisplayInfoDTO = dto;
		}

		/**
		 * @return the form
		 */
		public ExpertDisplayInfoDTO getExpertDisplayInfoDTO() {
			return expertDisplayInfoDTO;
		}
	}

	/**
	 * Result of a model change: the undo map, or the delete warnings of a change that was not applied.
	 */
	private static final class Outcome {
		final Map<String, ModelItemDTO> undo;
		final List<MessageItemDTO> deleteWarnings;

		Outcome(Map<String, ModelItemDTO> undo, List<MessageItemDTO> deleteWarnings) {
			this.undo = undo;
			this.deleteWarnings = deleteWarnings;
		}
	}

	private final Map<String, LogicModelItem> logicModel;
	private final List<LogicModelParser.Check> checks;
	/**
	 * Parsed expressions keyed by their text, so each text is parsed once per engine.
	 */
	private final Map<String, Expression> expressions = new ConcurrentHashMap<>();
	/**
	 * Not final because the builders need the finished engine; createEngine sets them right after
	 * construction, and the accessors below fail on null.
	 */
	private @Nullable WizardDisplayBuilder wizardBuilder;
	private @Nullable ExpertDisplayBuilder expertBuilder;

	/**
	 * Wrapped unmodifiable, so getLogicModel callers cannot change it.
	 */
	private Engine(LogicModelParser logic) {
		this.logicModel = Collections.unmodifiableMap(logic.getItems());
		this.checks = logic.getChecks();
	}

	/**
	 * Builds an engine from the merged model.
	 *
	 * @param xml the merged model XML
	 * @param dataResource the program's data resources; the engine reads none of them (the model names no
	 *        resource), so null is allowed
	 * @param checkOnly true when the engine is built only to check the model (the model build); it is then only
	 *        logged as a check
	 * @return the engine
	 * @throws ConstructionException if the model is malformed
	 */
	public static Engine createEngine(String xml, @Nullable DataResource dataResource, boolean checkOnly)
			throws ConstructionException {
		Element root;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// External DTDs named in the model are not fetched. The feature is parser-specific; a
			// parser without it fails here with ParserConfigurationException, reported as
			// ConstructionException.
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			// Warnings and recoverable errors are ignored, since DefaultHandler does nothing for
			// them; only fatal errors end the parse.
			builder.setErrorHandler(new DefaultHandler() {
				@Override
				public void fatalError(SAXParseException e) throws SAXException {
					throw e;
				}
			});
			root = builder.parse(new InputSource(new StringReader(xml))).getDocumentElement();
		} catch (ParserConfigurationException | SAXException | IOException e) {
			throw new ConstructionException("The model is no well-formed XML: " + e.getMessage(), e);
		}
		if (!"model-root".equals(root.getTagName())) {
			throw new ConstructionException("The model's root is <" + root.getTagName() + ">, not <model-root>");
		}
		// The engine gets its logic model before the builders receive it.
		Engine engine = new Engine(new LogicModelParser(section(root, "logic-model")));
		engine.wizardBuilder = new WizardDisplayBuilder(section(root, "wizard-display-model"), engine);
		engine.expertBuilder = new ExpertDisplayBuilder(section(root, "expert-display-model"), engine);
		LOG.info("{} model {} with {} logic items", checkOnly ? "Checked" : "Loaded", root.getAttribute("name"),
				engine.logicModel.size());
		return engine;
	}

	/**
	 * Each of the three sections must appear exactly once, in any order; any other child of
	 * model-root is rejected, the whole tag name being matched.
	 */
	private static Element section(Element root, String name) throws ConstructionException {
		Element found = null;
		for (Element e : LogicModelParser.children(root)) {
			if (e.getTagName().equals(name)) {
				if (found != null) {
					throw new ConstructionException("The model has two <" + name + "> sections");
				}
				found = e;
			} else if (!e.getTagName().matches("logic-model|wizard-display-model|expert-display-model")) {
				throw new ConstructionException("Unexpected <" + e.getTagName() + "> in <model-root>");
			}
		}
		if (found == null) {
			throw new ConstructionException("The model has no <" + name + "> section");
		}
		return found;
	}

	// ------------------------------------------------------------------ logic model

	/**
	 * @return the logic-model items by template key, in model order
	 */
	public Map<String, LogicModelItem> getLogicModel() {
		return logicModel;
	}

	/**
	 * @return a summary of every logic-model item by template key, in model order
	 */
	public Map<String, LogicModelItemInfoDTO> getLogicModelItemsInfo() {
		Map<String, LogicModelItemInfoDTO> result = new LinkedHashMap<>();
		for (LogicModelItem item : logicModel.values()) {
			result.put(item.getKey(), new LogicModelItemInfoDTO(item.getKey(), item.getType(), item.isCalculated()));
		}
		return result;
	}

	/**
	 * @return one entry per input item the declaration file holds (template keys; calculated items and tables are
	 *         derived)
	 */
	public List<PersistenceReadDTO> getPersistenceReadDTOs() {
		List<PersistenceReadDTO> result = new ArrayList<>();
		for (LogicModelItem item : logicModel.values()) {
			if (!item.isTable() && !item.isCalculated()) {
				result.add(new PersistenceReadDTO(item.getKey()));
			}
		}
		return result;
	}

	/**
	 * @param dmk a data-model key, with or without row indices ({@code Kinder.Kind[2].Name})
	 * @return its logic-model item ({@code Kinder.Kind.Name}), null for keys the model does not declare
	 */
	public @Nullable LogicModelItem getLogicModelItem(String dmk) {
		return logicModel.get(EngineUtil.removeTableIndices(dmk));
	}

	/**
	 * @param dmk a data-model key
	 * @param includeCalculated true to count calculated items as importable
	 * @return true when an import may set the key: a declared input item (calculated ones only with
	 *         {@code includeCalculated})
	 */
	public boolean isImportable(String dmk, boolean includeCalculated) {
		LogicModelItem item = getLogicModelItem(dmk);
		// Tables are never importable; a row exists through its cells.
		return item != null && !item.isTable() && (includeCalculated || !item.isCalculated());
	}

	// ------------------------------------------------------------------ expressions and states

	/**
	 * @param expr a logic-model expression, may be null or blank
	 * @param dm the data model
	 * @param rowKey the table row ({@code Kinder.Kind[2]}) relative names resolve against, null outside tables
	 * @return the expression's truth value; true for null or blank
	 * @throws IllegalArgumentException if the expression does not parse
	 */
	public boolean evaluateCondition(@Nullable String expr, Map<String, ModelItemDTO> dm, @Nullable String rowKey) {
		if (expr == null || expr.trim().isEmpty()) {
			return true;
		}
		return expression(expr).test(env(dm, rowKey));
	}

	/**
	 * @param dm the data model
	 * @param dmk a data-model key (plain, row or cell)
	 * @return false when the item's condition or its table's condition is false; true for undeclared keys
	 */
	public boolean isApplicable(Map<String, ModelItemDTO> dm, String dmk) {
		LogicModelItem item = getLogicModelItem(dmk);
		if (item == null) {
			return true;
		}
		// A table's own condition has no row; a cell first needs its table's condition, then its
		// own, evaluated in its row so relative names resolve.
		if (item.isTable()) {
			return evaluateCondition(item.getCondition(), dm, null);
		}
		String tableKey = item.getTableKey();
		if (tableKey != null && !evaluateCondition(logicModel.get(tableKey).getCondition(), dm, null)) {
			return false;
		}
		return evaluateCondition(item.getCondition(), dm, rowKeyOf(dmk));
	}

	/**
	 * @param dm the data model
	 * @param tableDmk the table key, e.g. {@code Kinder.Kind}
	 * @return the keys of the table's rows present in the model, in index order ({@code Kinder.Kind[1]}, ...)
	 */
	public List<String> getTableRowKeys(Map<String, ModelItemDTO> dm, String tableDmk) {
		String prefix = tableDmk + "[";
		// A TreeSet orders the indices numerically, so Kind[10] follows Kind[2], and merges the
		// many cells of one row.
		TreeSet<Integer> indices = new TreeSet<>();
		for (String k : dm.keySet()) {
			if (k.startsWith(prefix)) {
				int end = k.indexOf(']', prefix.length());
				// Accepts T[12] and T[12].Col; rejects T[] and T[12]x. Only the first bracket pair
				// counts, so T[1].U[2].C gives row T[1].
				if (end > prefix.length() && (end + 1 == k.length() || k.charAt(end + 1) == '.')) {
					try {
						indices.add(Integer.parseInt(k.substring(prefix.length(), end)));
					} catch (NumberFormatException e) {
						LOG.debug("Not a row key: {}", k);
					}
				}
			}
		}
		List<String> rows = new ArrayList<>();
		for (Integer i : indices) {
			rows.add(prefix + i + "]");
		}
		return rows;
	}

	/**
	 * @param dm the data model
	 * @param tableDmk the table key
	 * @return the key of a new row: the index after the highest one present, {@code T[1]} for an empty table
	 */
	public String getNewRowKey(Map<String, ModelItemDTO> dm, String tableDmk) {
		List<String> rows = getTableRowKeys(dm, tableDmk);
		int next = 1;
		if (!rows.isEmpty()) {
			String last = rows.get(rows.size() - 1);
			// The digits between the brackets of the highest row plus one; gaps are not refilled,
			// so rows 1 and 3 give T[4].
			next = Integer.parseInt(last.substring(tableDmk.length() + 1, last.length() - 1)) + 1;
		}
		return tableDmk + "[" + next + "]";
	}

	/**
	 * @param dm the data model
	 * @param dmk a data-model key
	 * @return the stored state; for an absent key 11 when it is not applicable, else 1
	 */
	public int getItemState(Map<String, ModelItemDTO> dm, String dmk) {
		ModelItemDTO m = dm.get(dmk);
		if (m != null) {
			return m.getState();
		}
		// A stored state wins over current applicability.
		return isApplicable(dm, dmk) ? OK : NOT_APPLICABLE;
	}

	/**
	 * @param dm the data model
	 * @param dmk a data-model key
	 * @return the messages stored on the key (the same instances), empty when none
	 */
	public List<MessageItemDTO> getItemMessages(Map<String, ModelItemDTO> dm, String dmk) {
		ModelItemDTO m = dm.get(dmk);
		return m == null ? Collections.<MessageItemDTO>emptyList() : m.getMessages();
	}

	/**
	 * @param dm the data model
	 * @return the worst state in the model: 4 error, 3 missing value, 2 warning, else 1
	 */
	public int getDataModelState(Map<String, ModelItemDTO> dm) {
		int worst = OK;
		for (ModelItemDTO m : dm.values()) {
			int s = m.getState();
			// Only 1 to 4 rank by severity; state 11 is numerically above 4, so the bound leaves
			// it out.
			if (s <= ERROR && s > worst) {
				worst = s;
			}
		}
		return worst;
	}

	// ------------------------------------------------------------------ displays

	/**
	 * @param dm the data model
	 * @param key the page key; null for the first enabled page, {@code T[n]} for a table's entry page
	 * @param reserved1 not used (callers pass false)
	 * @param reserved2 not used (callers pass false)
	 * @param reserved3 not used (callers pass false)
	 * @param mode 1 for the screen
	 * @param autoEnable true to show a greyed page too
	 * @return the page; building it changes nothing in the model
	 * @throws InvalidModelItemKeyException for an unknown key, or a greyed page without autoEnable
	 */
	public WizardDisplayInfoDTOAndChanges getWizardDisplayInfo(Map<String, ModelItemDTO> dm, @Nullable String key,
			boolean reserved1, boolean reserved2, boolean reserved3, int mode, boolean autoEnable) {
		return new WizardDisplayInfoDTOAndChanges(wizardBuilder().build(dm, key, autoEnable), new HashMap<>());
	}

	/**
	 * @param dm the data model
	 * @param key the form key, null for the first form
	 * @param locale the display language
	 * @param mode 1 screen, 2 print
	 * @return the form; building it changes nothing in the model
	 */
	public ExpertDisplayInfoDTOAndChanges getExpertDisplayInfo(Map<String, ModelItemDTO> dm, @Nullable String key,
			Locale locale, int mode) {
		return new ExpertDisplayInfoDTOAndChanges(expertBuilder().build(dm, key, locale, mode));
	}

	/**
	 * @param dm the data model, may be null
	 * @return the expert navigation column
	 */
	public List<ExpertDisplayInfoDTO.NavigationDTO> getExpertNavigationItems(@Nullable Map<String, ModelItemDTO> dm) {
		return expertBuilder().getNavigationItems(dm);
	}

	private WizardDisplayBuilder wizardBuilder() {
		return Objects.requireNonNull(wizardBuilder);
	}

	private ExpertDisplayBuilder expertBuilder() {
		return Objects.requireNonNull(expertBuilder);
	}

	// ------------------------------------------------------------------ model operations

	/**
	 * Puts the default values of the applicable items (and of the cells of existing rows) whose keys are absent.
	 *
	 * @param dm the data model
	 */
	public void initializeDefaultValues(Map<String, ModelItemDTO> dm) {
		for (LogicModelItem item : logicModel.values()) {
			// Calculated items get their values from recalc, not from defaults.
			if (item.getDefaultValue() == null || item.isCalculated()) {
				continue;
			}
			for (String k : instanceKeys(dm, item)) {
				// Writes into dm directly, with no undo. Applicability is tested against dm as it
				// fills, so an earlier default can make a later item applicable.
				if (!dm.containsKey(k) && isApplicable(dm, k)) {
					dm.put(k, new ModelItemDTO(item.getDefaultValue()));
				}
			}
		}
	}

	/**
	 * Applies wizard input, recalculates and validates, and returns the page {@code key}.
	 *
	 * @param dm the data model
	 * @param changes the new values by key
	 * @param errorForced false to apply nothing when a changed item ends in error (state 4)
	 * @param deleteForced false to apply nothing, but return delete warnings, when the change would make filled items
	 *        not applicable; true to delete those values
	 * @param key the page to return
	 * @param touchItems true to store the changed items as touched
	 * @param autoEnable true to return the page even when it is greyed
	 * @return the undo map and the page (with the delete warnings of a change not applied)
	 */
	public UpdateResultDTO update(Map<String, ModelItemDTO> dm, Map<String, ModelItemDTO> changes,
			boolean errorForced, boolean deleteForced, @Nullable String key, boolean touchItems, boolean autoEnable) {
		// Wizard input never removes keys for null values; it stores them.
		Outcome o = change(dm, changes, false, touchItems, deleteForced ? Deletion.FORCE : Deletion.WARN,
				errorForced);
		WizardDisplayInfoDTO dto;
		// The change was not applied; the page shows the unchanged model with the warnings, and an
		// unknown key propagates.
		if (!o.deleteWarnings.isEmpty()) {
			dto = wizardBuilder().build(dm, key, autoEnable);
			dto.setDeleteWarnings(o.deleteWarnings);
		} else {
			try {
				dto = wizardBuilder().build(dm, key, autoEnable);
			} catch (InvalidModelItemKeyException e) {
				// the change is applied; the page cannot be shown any more (e.g. it became greyed)
				LOG.debug("No page {} after update: {}", key, e.getMessage());
				dto = null;
			}
		}
		return new UpdateResultDTO(o.undo, dto, null);
	}

	/**
	 * Applies expert input, recalculates and validates, and returns the form {@code key}.
	 *
	 * @param dm the data model
	 * @param changes the new values by key
	 * @param errorForced false to apply nothing when a changed item ends in error (state 4)
	 * @param deleteForced see {@link #update(Map, Map, boolean, boolean, String, boolean, boolean)}
	 * @param key the form to return
	 * @param locale the display language
	 * @param touchItems true to store the changed items as touched
	 * @return the undo map and the form (with the delete warnings of a change not applied)
	 */
	public UpdateResultDTO expertUpdate(Map<String, ModelItemDTO> dm, Map<String, ModelItemDTO> changes,
			boolean errorForced, boolean deleteForced, @Nullable String key, Locale locale, boolean touchItems) {
		Outcome o = change(dm, changes, false, touchItems, deleteForced ? Deletion.FORCE : Deletion.WARN,
				errorForced);
		ExpertDisplayInfoDTO dto = expertBuilder().build(dm, key, locale, 1);
		// Empty when the change was applied.
		dto.setDeleteWarnings(o.deleteWarnings);
		return new UpdateResultDTO(o.undo, null, dto);
	}

	/**
	 * Applies values without a display, recalculates and validates.
	 *
	 * @param dm the data model
	 * @param changes the new values by key
	 * @param allowDelete true: a null value removes its key, and values that stop being applicable are deleted;
	 *        false: null values are stored, and such values are kept (state 11)
	 * @return the undo map
	 */
	public UpdateResultDTO update(Map<String, ModelItemDTO> dm, Map<String, ModelItemDTO> changes,
			boolean allowDelete) {
		// errorForced is true, so a direct update is never rejected for errors.
		return new UpdateResultDTO(change(dm, changes, allowDelete, false, allowDelete ? Deletion.FORCE
				: Deletion.KEEP, true).undo, null, null);
	}

	/**
	 * Like {@link #update(Map, Map, boolean)} for the importable keys of {@code values} only.
	 *
	 * @param dm the data model
	 * @param values the imported values by key
	 * @param allowDelete see {@link #update(Map, Map, boolean)}
	 * @return the undo map
	 */
	public UpdateResultDTO importData(Map<String, ModelItemDTO> dm, Map<String, ModelItemDTO> values,
			boolean allowDelete) {
		Map<String, ModelItemDTO> importable = new HashMap<>();
		for (Map.Entry<String, ModelItemDTO> e : values.entrySet()) {
			// Calculated items, tables and undeclared keys are dropped and logged.
			if (isImportable(e.getKey(), false)) {
				importable.put(e.getKey(), e.getValue());
			} else {
				LOG.info("Not importable: {}", e.getKey());
			}
		}
		return update(dm, importable, allowDelete);
	}

	/**
	 * Deletes a key with everything below it: a table row {@code T[n]} with its cells {@code T[n].*}.
	 *
	 * @param dm the data model
	 * @param dmk the key
	 * @return the undo map
	 * @throws InvalidModelItemKeyException if the model does not declare the key
	 */
	public UpdateResultDTO delete(Map<String, ModelItemDTO> dm, String dmk) {
		if (getLogicModelItem(dmk) == null) {
			throw new InvalidModelItemKeyException(dmk);
		}
		Map<String, ModelItemDTO> work = new HashMap<>(dm);
		// Removes the key, keys below it after a dot and rows after a bracket; deleting
		// Kinder.Kind[1] leaves Kinder.Kind[10].
		work.keySet().removeIf(k -> k.equals(dmk) || k.startsWith(dmk + ".") || k.startsWith(dmk + "["));
		// Deleting is never rejected: values are kept when they stop being applicable, and errors
		// do not block.
		return new UpdateResultDTO(finish(dm, work, Deletion.KEEP, true, Collections.emptySet()).undo, null, null);
	}

	/**
	 * Marks every applicable input item touched (so missing values get their messages) and validates.
	 *
	 * @param dm the data model
	 * @return the undo map and a display summary whose state is the model state and whose navigation is the expert
	 *         navigation
	 */
	public UpdateResultDTO touchCompleteModel(Map<String, ModelItemDTO> dm) {
		Map<String, ModelItemDTO> work = new HashMap<>(dm);
		// Validating first puts a state-3 DTO for every absent required item, so the loop below
		// finds and touches it; finish validates again and then adds the required message.
		validate(work);
		for (String k : instanceKeys(work)) {
			ModelItemDTO m = work.get(k);
			// Keys come from instanceKeys, so the logic-model item is never null here.
			if (m != null && !m.isTouched() && !getLogicModelItem(k).isCalculated() && isApplicable(work, k)) {
				ModelItemDTO touched = m.clone(m.getValue());
				touched.setTouched();
				work.put(k, touched);
			}
		}
		Map<String, ModelItemDTO> undo = finish(dm, work, Deletion.KEEP, true, Collections.emptySet()).undo;
		// Navigation and state are read from dm after finish has written the changes into it.
		ExpertDisplayInfoDTO summary = new ExpertDisplayInfoDTO("", "", null, Collections.emptyList(),
				expertBuilder().getNavigationItems(dm), getDataModelState(dm), false);
		return new UpdateResultDTO(undo, null, summary);
	}

	/**
	 * Computes the calculated items and the states and messages again.
	 *
	 * @param dm the data model
	 * @return the undo map
	 */
	public UpdateResultDTO recalculate(Map<String, ModelItemDTO> dm) {
		return new UpdateResultDTO(finish(dm, new HashMap<>(dm), Deletion.KEEP, true, Collections.emptySet()).undo,
				null, null);
	}

	/**
	 * @param dm the data model
	 * @param generator renders the barcode content as an image, may be null
	 * @param lines the barcode lines, each an expression (usually a data-model key); null for none
	 * @return the content (the lines' values, one per line) and its image
	 */
	public Barcode2DDataDTO generateBarcode(Map<String, ModelItemDTO> dm, @Nullable Barcode2DGenerator generator,
			@SuppressWarnings("rawtypes") @Nullable List lines) {
		StringBuilder content = new StringBuilder();
		if (lines != null) {
			// Barcode lines are evaluated outside any row, so names are full keys.
			Expression.Env env = env(dm, null);
			for (Object line : lines) {
				if (content.length() > 0) {
					content.append('\n');
				}
				// Each line is its own expression, parsed once and cached; a null value gives an
				// empty line.
				content.append(render(expression(line.toString()).evaluate(env)));
			}
		}
		String data = content.toString();
		return new Barcode2DDataDTO(data, generator == null ? null : generator.generate(data));
	}

	// ------------------------------------------------------------------ internals

	/**
	 * Applies {@code changes} to a copy of the model, then {@link #finish}es it.
	 */
	private Outcome change(Map<String, ModelItemDTO> dm, Map<String, ModelItemDTO> changes, boolean nullRemoves,
			boolean touch, Deletion deletion, boolean errorForced) {
		// All work happens on a copy so that a rejected change leaves dm untouched.
		Map<String, ModelItemDTO> work = new HashMap<>(dm);
		Set<String> newRows = new LinkedHashSet<>();
		for (Map.Entry<String, ModelItemDTO> e : changes.entrySet()) {
			String k = e.getKey();
			ModelItemDTO in = e.getValue();
			LogicModelItem item = getLogicModelItem(k);
			// Calculated items and tables cannot be set: such changes are skipped without notice.
			// Undeclared keys are stored as given.
			if (item != null && (item.isCalculated() || item.isTable())) {
				continue;
			}
			// Undeclared keys get no row even when they hold brackets.
			String row = item == null ? null : rowKeyOf(k);
			// A row is new when the original model has none of its cells; it is compared against
			// dm, not work, so several cells of one new row give one entry.
			if (row != null && in != null && in.getValue() != null && !getTableRowKeys(dm, item.getTableKey()).contains(row)) {
				newRows.add(row);
			}
			if (row != null && (in == null || in.getValue() == null) && !getTableRowKeys(dm, item.getTableKey()).contains(row)) {
				// an empty value does not create a row (e.g. a new-entry form left untouched)
				continue;
			}
			// A null DTO always removes the key; a null value removes it only with nullRemoves,
			// otherwise it is stored.
			if (in == null || nullRemoves && in.getValue() == null) {
				work.remove(k);
			} else {
				ModelItemDTO stored = in.clone(in.getValue());
				if (touch) {
					stored.setTouched();
				}
				work.put(k, stored);
			}
		}
		// Cells of a new row get their defaults unless the change set them; e.g. row
		// Kinder.Kind[3] and item Kinder.Kind.Name give Kinder.Kind[3].Name.
		for (String row : newRows) {
			String tableKey = EngineUtil.removeTableIndices(row);
			for (LogicModelItem item : logicModel.values()) {
				if (tableKey.equals(item.getTableKey()) && item.getDefaultValue() != null && !item.isCalculated()) {
					work.putIfAbsent(row + item.getKey().substring(tableKey.length()),
							new ModelItemDTO(item.getDefaultValue()));
				}
			}
		}
		return finish(dm, work, deletion, errorForced, changes.keySet());
	}

	/**
	 * Recalculates and validates the changed copy {@code work} of {@code dm} and puts its differences into
	 * {@code dm}, unless the change would delete values (Deletion.WARN) or end in an error (errorForced false).
	 */
	private Outcome finish(Map<String, ModelItemDTO> dm, Map<String, ModelItemDTO> work, Deletion deletion,
			boolean errorForced, Set<String> changed) {
		// Calculated values come first because applicability conditions may read them.
		recalc(work);
		List<String> inapplicable = new ArrayList<>();
		List<MessageItemDTO> warnings = new ArrayList<>();
		for (String k : instanceKeys(work)) {
			ModelItemDTO m = work.get(k);
			if (m == null || isApplicable(work, k)) {
				continue;
			}
			// An empty value that stops being applicable is dropped without a warning, whatever
			// the deletion mode.
			if (isEmpty(m.getValue())) {
				work.remove(k);
			} else if (deletion != Deletion.KEEP && (m != dm.get(k) || isApplicable(dm, k))) {
				// values that were already not applicable before this change stay (state 11)
				inapplicable.add(k);
				warnings.add(new MessageItemDTO(MSG_DELETE, k + " = " + render(m.getValue()), WARNING));
			}
		}
		// WARN with warnings returns before dm is touched, so the whole change is discarded and
		// the undo map is empty.
		if (deletion == Deletion.WARN && !warnings.isEmpty()) {
			return new Outcome(new HashMap<>(), warnings);
		}
		// Removing the values can change calculated items that use them, so they are computed
		// again before validation.
		if (!inapplicable.isEmpty()) {
			inapplicable.forEach(work::remove);
			recalc(work);
		}
		validate(work);
		// A changed key left in state 4 discards the whole change; dm stays as it was.
		if (!errorForced) {
			for (String k : changed) {
				ModelItemDTO m = work.get(k);
				if (m != null && m.getState() == ERROR) {
					return new Outcome(new HashMap<>(), Collections.emptyList());
				}
			}
		}
		Map<String, ModelItemDTO> undo = new HashMap<>();
		Set<String> keys = new HashSet<>(dm.keySet());
		keys.addAll(work.keySet());
		for (String k : keys) {
			ModelItemDTO before = dm.get(k);
			ModelItemDTO after = work.get(k);
			// Instances are compared, not values: a key counts as changed only when work holds
			// another DTO than dm. That is why recalc and validate keep unchanged DTOs; replacing
			// a DTO with an equal one still lands in the undo map and in dm.
			if (before != after) {
				undo.put(k, before);
				if (after == null) {
					dm.remove(k);
				} else {
					dm.put(k, after);
				}
			}
		}
		return new Outcome(undo, Collections.emptyList());
	}

	/**
	 * Computes the calculated items until no value changes; a calculated item that is not applicable is removed.
	 */
	private void recalc(Map<String, ModelItemDTO> work) {
		// At most one pass more than there are items, so a chain of dependent calculated items
		// settles within it; if values still change, the last ones stay and a warning is logged.
		for (int pass = 0; pass <= logicModel.size(); pass++) {
			boolean changed = false;
			for (String k : instanceKeys(work)) {
				LogicModelItem item = getLogicModelItem(k);
				if (!item.isCalculated()) {
					continue;
				}
				ModelItemDTO m = work.get(k);
				if (!isApplicable(work, k)) {
					// Removal counts as a change only when the key was present.
					changed |= work.remove(k) != null;
					continue;
				}
				Object v = expression(item.getCalc()).evaluate(env(work, rowKeyOf(k)));
				// A DTO is replaced only when its value differs numerically, its state is not 1 or
				// it has messages; otherwise the instance stays and produces no undo entry.
				if (m == null || !sameValue(m.getValue(), v) || m.getState() != OK || !m.getMessages().isEmpty()) {
					work.put(k, m == null ? new ModelItemDTO(v) : m.clone(v, OK, null));
					changed = true;
				}
			}
			if (!changed) {
				return;
			}
		}
		LOG.warn("Calculated items do not settle (cyclic formulas?)");
	}

	/**
	 * Stores state and messages of every input item: 11 not applicable; 3 missing (message once touched) for an
	 * empty required item; 4 for a number out of range; the checks' messages and levels. A DTO is replaced only when
	 * its state or messages change, so unchanged messages keep their instances.
	 */
	private void validate(Map<String, ModelItemDTO> work) {
		for (String k : instanceKeys(work)) {
			LogicModelItem item = getLogicModelItem(k);
			if (item.isCalculated()) {
				continue;
			}
			ModelItemDTO m = work.get(k);
			List<MessageItemDTO> messages = new ArrayList<>();
			int state = OK;
			if (!isApplicable(work, k)) {
				state = NOT_APPLICABLE;
			} else {
				Object v = m == null ? null : m.getValue();
				if (isEmpty(v)) {
					if (item.isRequired()) {
						// State 3 is set for every empty required item, but its message only once
						// the item is touched.
						state = MISSING;
						if (m != null && m.isTouched()) {
							messages.add(new MessageItemDTO(MSG_REQUIRED, null, MISSING));
						}
					}
				} else if (v instanceof Number || "number".equals(item.getType())) {
					BigDecimal n = Expression.toNumber(v);
					// min is tested before max; the message value is the violated bound, e.g. min
					// 0 and value -5 give state 4 with message value 0.
					BigDecimal bound = item.getMin() != null && n.compareTo(item.getMin()) < 0 ? item.getMin()
							: item.getMax() != null && n.compareTo(item.getMax()) > 0 ? item.getMax() : null;
					if (bound != null) {
						state = ERROR;
						messages.add(new MessageItemDTO(MSG_RANGE, bound.toPlainString(), ERROR));
					}
				}
				// Checks run on empty values too; the state becomes the highest level among the
				// range error and the matching checks.
				for (LogicModelParser.Check check : checks) {
					if (check.key.equals(item.getKey()) && evaluateCondition(check.condition, work, rowKeyOf(k))) {
						messages.add(new MessageItemDTO(check.message, null, check.level));
						state = Math.max(state, check.level);
					}
				}
			}
			// An absent key gets a DTO only when its state is neither 1 nor 11, e.g. a required
			// item never entered: value null, state 3.
			if (m == null) {
				if (state != OK && state != NOT_APPLICABLE) {
					work.put(k, new ModelItemDTO(null, state, messages));
				}
			} else if (m.getState() != state || !sameMessages(m.getMessages(), messages)) {
				// Replacing only on a different state or messages keeps the instance, so finish
				// records no undo entry for it.
				work.put(k, m.clone(m.getValue(), state, messages));
			}
		}
	}

	/**
	 * @return the keys of the non-table items: plain keys, and the cells of every present row
	 */
	private List<String> instanceKeys(Map<String, ModelItemDTO> dm) {
		List<String> keys = new ArrayList<>();
		for (LogicModelItem item : logicModel.values()) {
			keys.addAll(instanceKeys(dm, item));
		}
		return keys;
	}

	private List<String> instanceKeys(Map<String, ModelItemDTO> dm, LogicModelItem item) {
		String tableKey = item.getTableKey();
		if (item.isTable()) {
			return Collections.emptyList();
		}
		if (tableKey == null) {
			return Collections.singletonList(item.getKey());
		}
		List<String> keys = new ArrayList<>();
		for (String row : getTableRowKeys(dm, tableKey)) {
			keys.add(row + item.getKey().substring(tableKey.length()));
		}
		return keys;
	}

	private Expression expression(String text) {
		// A text that fails to parse throws from computeIfAbsent and is not cached.
		return expressions.computeIfAbsent(text, Expression::parse);
	}

	private Expression.Env env(Map<String, ModelItemDTO> dm, @Nullable String rowKey) {
		// The environment reads dm live, so values put after its creation are seen.
		return new Expression.Env() {
			@Override
			public @Nullable Object value(String name) {
				return valueOf(dm, resolve(name, rowKey));
			}

			@Override
			public BigDecimal sum(String name) {
				// Splits at the last dot: Kinder.Kind.Betrag sums the cells .Betrag of the present
				// rows of Kinder.Kind; a name without a dot sums to 0.
				int dot = name.lastIndexOf('.');
				BigDecimal sum = BigDecimal.ZERO;
				if (dot > 0) {
					for (String row : getTableRowKeys(dm, name.substring(0, dot))) {
						sum = sum.add(Expression.toNumber(valueOf(dm, row + name.substring(dot))));
					}
				}
				return sum;
			}

			@Override
			public int count(String name) {
				return getTableRowKeys(dm, name).size();
			}
		};
	}

	private static @Nullable Object valueOf(Map<String, ModelItemDTO> dm, String dmk) {
		ModelItemDTO m = dm.get(dmk);
		return m == null ? null : m.getValue();
	}

	/**
	 * Resolves a name inside a table row: {@code Name} or {@code Kinder.Kind.Name} in row {@code Kinder.Kind[2]} is
	 * {@code Kinder.Kind[2].Name}; other names stay as they are.
	 */
	private String resolve(String name, @Nullable String rowKey) {
		if (rowKey != null) {
			String tableKey = EngineUtil.removeTableIndices(rowKey);
			if (name.startsWith(tableKey + ".")) {
				return rowKey + name.substring(tableKey.length());
			}
			// A bare name maps into the row only when the table declares that column; otherwise it
			// stays absolute.
			if (logicModel.containsKey(tableKey + "." + name)) {
				return rowKey + "." + name;
			}
		}
		return name;
	}

	/**
	 * @return the row {@code T[n]} of a cell {@code T[n].Col} or row key, null outside tables
	 */
	private static @Nullable String rowKeyOf(String dmk) {
		// The last bracket counts: Kinder.Kind[2].Name gives Kinder.Kind[2]; a key without
		// brackets gives null.
		int end = dmk.lastIndexOf(']');
		return end < 0 ? null : dmk.substring(0, end + 1);
	}

	private static boolean isEmpty(@Nullable Object v) {
		// Whitespace-only strings count as empty.
		return v == null || v instanceof String && ((String) v).trim().isEmpty();
	}

	private static boolean sameValue(@Nullable Object a, @Nullable Object b) {
		// Numbers compare by value, so 1.5 and 1.50 are equal although BigDecimal.equals says they
		// differ.
		if (a instanceof Number && b instanceof Number) {
			return Expression.toNumber(a).compareTo(Expression.toNumber(b)) == 0;
		}
		return Objects.equals(a, b);
	}

	/**
	 * Compares key, type and value position by position, so a different order counts as a change.
	 */
	private static boolean sameMessages(Collection<MessageItemDTO> a, List<MessageItemDTO> b) {
		if (a.size() != b.size()) {
			return false;
		}
		int i = 0;
		for (MessageItemDTO m : a) {
			MessageItemDTO n = b.get(i++);
			if (!m.getKey().equals(n.getKey()) || m.getType() != n.getType() || !Objects.equals(m.getValue(),
					n.getValue())) {
				return false;
			}
		}
		return true;
	}

	private static String render(@Nullable Object v) {
		if (v == null) {
			return "";
		}
		// toPlainString avoids exponent notation: 1E+3 renders as 1000.
		return v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
	}
}
