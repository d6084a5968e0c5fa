package ch.fendenix.tax.common.transfer.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.Nullable;

import ch.fendenix.tax.common.engine.wizarddisplay.DisplayItemUniqueID;
import ch.fendenix.tax.common.engine.wizarddisplay.items.Item;
import ch.fendenix.tax.common.transfer.dto.convert.AbstractConverter;
import ch.fendenix.tax.common.transfer.dto.convert.AbstractConverter.ConverterContext;
import ch.fendenix.tax.common.transfer.failure.FormRendererException;
import ch.fendenix.tax.common.transfer.util.WizardLabelAddOnHelper;

/**
 * One wizard page as the engine hands it to the UI: the form with its sections, rows, fields, tables
 * and buttons, the navigation tree and the key of the page shown ({@code T[n]} for a table's entry
 * page). Texts are resource keys; the UI translates them. States: 1 ok, 2 warning, 3 missing value,
 * 4 error, 11 greyed, 12 hidden.
 */
public class WizardDisplayInfoDTO implements DisplayInfoDTO, Serializable {

	private static final long serialVersionUID = 1L;

	private final FormItemDTO formItemDTO;

	private final NavigationDTO navigationDTO;

	private final String thisKey;

	/**
	 * Starts as the shared immutable empty list, so calling add on it throws
	 * UnsupportedOperationException; replace the collection through setDeleteWarnings instead.
	 */
	private Collection<MessageItemDTO> deleteWarnings = Collections.emptyList();

	/**
	 * @param formItemDTO the page's form
	 * @param navigationDTO the navigation tree
	 * @param thisKey the key of the page shown, {@code T[n]} for a table's entry page
	 */
	public WizardDisplayInfoDTO(FormItemDTO formItemDTO, NavigationDTO navigationDTO, String thisKey) {
		// The form's message list stays empty until collectMessagesOnWizardDisplayForm is called
		// for it; the constructor does not call it.
		this.formItemDTO = formItemDTO;
		this.navigationDTO = navigationDTO;
		this.thisKey = thisKey;
	}

	/**
	 * Gathers the messages of the form's fields (also in sections, rows and tables) into the form's
	 * message list, each message instance once. The list is emptied first, so repeated calls give
	 * the same list.
	 *
	 * @param form the form
	 */
	public static void collectMessagesOnWizardDisplayForm(FormItemDTO form) {
		// Cleared first so a second call does not append the messages again; the list instance
		// stays the same, so a reference taken from getMessages sees the new content.
		form.messages.clear();
		// An IdentityHashMap as the seen set: one message instance shared by several fields
		// appears once, in first-seen order, while separate instances with equal content all
		// appear. ItemItemDTO copies only the list of messages, not the messages, so shared
		// instances survive into the fields.
		collect(form.getChildren(), new IdentityHashMap<>(), form.messages);
	}

	private static void collect(@Nullable List<? extends AbstractItemDTO> items, Map<MessageItemDTO, Boolean> seen,
		List<MessageItemDTO> result) {
		// Null lists are skipped, so a null children, rows or cells list simply contributes
		// nothing.
		if (items == null) {
			return;
		}
		// Depth-first in list order, so the message order follows the layout: e.g. a field, then a
		// section whose row holds two fields, gives the first field's messages, then those of the
		// two row fields.
		for (AbstractItemDTO item : items) {
			// Labels, buttons, line breaks and file items match no branch and add nothing.
			if (item instanceof ItemItemDTO) {
				for (MessageItemDTO m : ((ItemItemDTO) item).getMessages()) {
					// put returns null only when the instance was not seen yet.
					if (seen.put(m, Boolean.TRUE) == null) {
						result.add(m);
					}
				}
			} else if (item instanceof SectionItemDTO) {
				// Only a section's rows hold fields; its headers, column definitions and help
				// carry no messages.
				collect(((SectionItemDTO) item).getRows(), seen, result);
			} else if (item instanceof TableItemDTO) {
				// Only the existing rows are walked; fields in the table's emptyRow add no
				// messages to the form.
				collect(((TableItemDTO) item).getRows(), seen, result);
			} else if (item instanceof RowItemDTO) {
				// Cells may be any item, including nested sections and tables, which are walked
				// again.
				collect(((RowItemDTO) item).getCols(), seen, result);
			}
		}
	}

	/**
	 * @return the page's form
	 */
	public FormItemDTO getFormItemDTO() {
		return formItemDTO;
	}

	/**
	 * @return the navigation tree
	 */
	public NavigationDTO getNavigationDTO() {
		return navigationDTO;
	}

	/**
	 * @return the key of the page shown, {@code T[n]} for a table's entry page
	 */
	public String getThisKey() {
		return thisKey;
	}

	/**
	 * @return the warnings of a change not applied because it would remove values (empty when none)
	 */
	public Collection<MessageItemDTO> getDeleteWarnings() {
		return deleteWarnings;
	}

	/**
	 * @param deleteWarnings the warnings of a change not applied because it would remove values
	 */
	public void setDeleteWarnings(Collection<MessageItemDTO> deleteWarnings) {
		// The collection is kept, not copied, and getDeleteWarnings returns that same instance.
		this.deleteWarnings = deleteWarnings;
	}

	/**
	 * Content of a section row that takes grid columns.
	 */
	public interface RowContent {

		/**
		 * @return the number of grid columns taken
		 */
		int getColspan();
	}

	/**
	 * An item that holds a data-model value.
	 */
	public interface DataModelItem {

		/**
		 * @return the value
		 */
		@Nullable Object getValue();

		/**
		 * @return the data-model key
		 */
		String getDataModelKey();
	}

	/**
	 * Base of the display items: an id that stays the same between builds and a state.
	 */
	public abstract static class AbstractItemDTO implements Serializable {

		private static final long serialVersionUID = 1L;

		/**
		 * Final: the id is meant to stay the same between builds, unlike state.
		 */
		private final DisplayItemUniqueID uid;

		/**
		 * Not final: subclasses change it through changeState; of the items here only ItemItemDTO
		 * makes that public, through setState.
		 */
		private int state;

		/**
		 * @param uid the id, stable between builds
		 * @param state the state
		 */
		protected AbstractItemDTO(DisplayItemUniqueID uid, int state) {
			this.uid = uid;
			this.state = state;
		}

		/**
		 * @return the id, stable between builds
		 */
		public DisplayItemUniqueID getUniqueItemIdentifier() {
			return uid;
		}

		/**
		 * @return the state
		 */
		public int getState() {
			return state;
		}

		/**
		 * @param state the new state
		 */
		protected void changeState(int state) {
			this.state = state;
		}
	}

	/**
	 * A row content that spans grid columns and rows and has an alignment.
	 */
	public abstract static class SpanItemDTO extends AbstractItemDTO implements RowContent {

		private static final long serialVersionUID = 1L;

		private final int colspan;

		private final int rowspan;

		private final @Nullable String align;

		/**
		 * @param uid the id, stable between builds
		 * @param state the state
		 * @param colspan the number of columns spanned
		 * @param rowspan the number of rows spanned
		 * @param align left, center or right, null for the default
		 */
		protected SpanItemDTO(DisplayItemUniqueID uid, int state, int colspan, int rowspan, @Nullable String align) {
			super(uid, state);
			// colspan and rowspan are taken as given, without a check for zero or negative values.
			this.colspan = colspan;
			this.rowspan = rowspan;
			this.align = align;
		}

		@Override
		public int getColspan() {
			return colspan;
		}

		/**
		 * @return the number of rows spanned
		 */
		public int getRowspan() {
			return rowspan;
		}

		/**
		 * @return left, center or right, null for the default
		 */
		public @Nullable String getAlign() {
			return align;
		}
	}

	/**
	 * The form of a page: header and children (sections, labels, tables, buttons, line breaks).
	 */
	public static class FormItemDTO extends AbstractItemDTO {

		private static final long serialVersionUID = 1L;

		private final String name;

		private final String header;

		private final @Nullable List<LabelAddOnDTO> labelAddOns;

		private final boolean isTableEntry;

		private final List<AbstractItemDTO> children;

		/**
		 * Created empty and filled only by collectMessagesOnWizardDisplayForm, which reaches the
		 * private field as the outer class; a form not yet collected reports no messages, and
		 * there is no setter.
		 */
		private final List<MessageItemDTO> messages = new ArrayList<>();

		/**
		 * @param uid the id
		 * @param state the state
		 * @param name the page name (help and screen key)
		 * @param header the header text key
		 * @param labelAddOns the header's arguments, may be null
		 * @param isTableEntry true for a table's entry page
		 * @param children the form children
		 */
		public FormItemDTO(DisplayItemUniqueID uid, int state, String name, String header,
			@Nullable List<LabelAddOnDTO> labelAddOns, boolean isTableEntry, List<AbstractItemDTO> children) {
			super(uid, state);
			this.name = name;
			this.header = header;
			this.labelAddOns = labelAddOns;
			this.isTableEntry = isTableEntry;
			// The children list is kept, not copied; the collector walks the caller's list.
			this.children = children;
		}

		/**
		 * @return the form children
		 */
		public List<AbstractItemDTO> getChildren() {
			return children;
		}

		/**
		 * @return the page name (help and screen key)
		 */
		public String getName() {
			return name;
		}

		/**
		 * @return the header text key
		 */
		public String getHeader() {
			return header;
		}

		/**
		 * @return the header's arguments, may be null
		 */
		public @Nullable List<LabelAddOnDTO> getLabelAddOns() {
			return labelAddOns;
		}

		/**
		 * @return true for a table's entry page
		 */
		public boolean getIsTableEntry() {
			return isTableEntry;
		}

		/**
		 * @return the messages gathered by {@link WizardDisplayInfoDTO#collectMessagesOnWizardDisplayForm}
		 */
		public List<MessageItemDTO> getMessages() {
			return messages;
		}
	}

	/**
	 * A section: optional header, column headers and rows on a grid of column definitions.
	 */
	public static class SectionItemDTO extends AbstractItemDTO {

		private static final long serialVersionUID = 1L;

		private final @Nullable String header;

		private final @Nullable List<LabelAddOnDTO> headerAddOns;

		private final List<HeaderItemDTO> headers;

		private final List<RowItemDTO> rows;

		private final @Nullable List<ColDefItemDTO> coldefs;

		/**
		 * Taken as given; nothing here checks it against coldefs or the colspans of the rows.
		 */
		private final int cntCols;

		private final @Nullable HelpItemDTO help;

		/**
		 * @param uid the id
		 * @param state the state (11 greys the header, 12 hides the section)
		 * @param header the header text key, null for none
		 * @param headerAddOns the header's arguments, may be null
		 * @param headers the column headers
		 * @param rows the rows
		 * @param coldefs the column definitions, null for one column of free width
		 * @param cntCols the number of grid columns
		 * @param help the main help of the section, null for none
		 */
		public SectionItemDTO(DisplayItemUniqueID uid, int state, @Nullable String header,
			@Nullable List<LabelAddOnDTO> headerAddOns, List<HeaderItemDTO> headers, List<RowItemDTO> rows,
			@Nullable List<ColDefItemDTO> coldefs, int cntCols, @Nullable HelpItemDTO help) {
			super(uid, state);
			this.header = header;
			this.headerAddOns = headerAddOns;
			this.headers = headers;
			this.rows = rows;
			// null stands for one column of free width, not for no columns.
			this.coldefs = coldefs;
			this.cntCols = cntCols;
			this.help = help;
		}

		/**
		 * @return the header text key, null for none
		 */
		public @Nullable String getHeader() {
			return header;
		}

		/**
		 * @return the header's arguments, may be null
		 */
		public @Nullable List<LabelAddOnDTO> getHeaderAddOns() {
			return headerAddOns;
		}

		/**
		 * @return the column headers
		 */
		public List<HeaderItemDTO> getHeaders() {
			return headers;
		}

		/**
		 * @return the rows
		 */
		public List<RowItemDTO> getRows() {
			return rows;
		}

		/**
		 * @return the column definitions, null for one column of free width
		 */
		public @Nullable List<ColDefItemDTO> getColdefs() {
			return coldefs;
		}

		/**
		 * @return the number of grid columns
		 */
		public int getCntCols() {
			return cntCols;
		}

		/**
		 * @return the main help of the section, null for none
		 */
		public @Nullable HelpItemDTO getHelp() {
			return help;
		}
	}

	/**
	 * A row of a section or a table.
	 */
	public static class RowItemDTO extends AbstractItemDTO {

		private static final long serialVersionUID = 1L;

		private final List<AbstractItemDTO> cols;

		private final @Nullable String dmkTableEntry;

		private final boolean deletable;

		/**
		 * @param uid the id
		 * @param state the state (12 hides the row)
		 * @param cols the cells
		 * @param dmkTableEntry the row key {@code T[n]} of a table row, null in a section
		 * @param deletable true when the table row may be deleted
		 */
		public RowItemDTO(DisplayItemUniqueID uid, int state, List<AbstractItemDTO> cols,
			@Nullable String dmkTableEntry, boolean deletable) {
			super(uid, state);
			// Cells are kept as given, not copied, unlike the rows of TableItemDTO.
			this.cols = cols;
			this.dmkTableEntry = dmkTableEntry;
			this.deletable = deletable;
		}

		/**
		 * @return the cells
		 */
		public List<AbstractItemDTO> getCols() {
			return cols;
		}

		/**
		 * @return the row key {@code T[n]} of a table row, null in a section
		 */
		public @Nullable String getDmkTableEntry() {
			return dmkTableEntry;
		}

		/**
		 * @return true when the table row may be deleted
		 */
		public boolean isDeletable() {
			return deletable;
		}
	}

	/**
	 * A column header of a section.
	 */
	public static class HeaderItemDTO extends AbstractItemDTO {

		private static final long serialVersionUID = 1L;

		private final String name;

		private final int colspan;

		private final @Nullable List<LabelAddOnDTO> addOns;

		/**
		 * @param uid the id
		 * @param state the state (11 greyed)
		 * @param name the text key
		 * @param colspan the number of columns spanned
		 * @param addOns the text's arguments, may be null
		 */
		public HeaderItemDTO(DisplayItemUniqueID uid, int state, String name, int colspan,
			@Nullable List<LabelAddOnDTO> addOns) {
			super(uid, state);
			this.name = name;
			this.colspan = colspan;
			this.addOns = addOns;
		}

		/**
		 * @return the text key
		 */
		public String getName() {
			return name;
		}

		/**
		 * @return the number of columns spanned
		 */
		public int getColspan() {
			return colspan;
		}

		/**
		 * @param ctx the context giving the localization and the data model
		 * @return the translated text with the values of its arguments
		 * @throws FormRendererException when the text cannot be translated
		 */
		public String getText(ConverterContext ctx) throws FormRendererException {
			// Both a missing localization and a failed translation surface as
			// FormRendererException, the second with its cause kept.
			LocalizationHelper lh = ctx.getLocalizationHelper();
			if (lh == null) {
				throw new FormRendererException("No localization for " + name);
			}
			try {
				// The header's arguments are resolved against the data model of ctx before
				// translating, so the same name can render differently as those values change.
				return lh.translate(name, WizardLabelAddOnHelper.getReplacements(addOns, ctx));
			} catch (LocalizationHelper.LocalizationHelperException e) {
				throw new FormRendererException("Cannot translate " + name, e);
			}
		}
	}

	/**
	 * A column definition of a section or a table.
	 */
	public static class ColDefItemDTO extends AbstractItemDTO {

		private static final long serialVersionUID = 1L;

		private final @Nullable String width;

		private final @Nullable String align;

		private final @Nullable String header;

		private final @Nullable List<LabelAddOnDTO> headerAddOns;

		/**
		 * @param uid the id
		 * @param state the state (11 and 12 drop a table column)
		 * @param width the width in pixels, null or {@code *} for a free width
		 * @param align left, center or right, null for the default
		 * @param header the header text key of a table column, null in a section
		 * @param headerAddOns the header's arguments, may be null
		 */
		public ColDefItemDTO(DisplayItemUniqueID uid, int state, @Nullable String width, @Nullable String align,
			@Nullable String header, @Nullable List<LabelAddOnDTO> headerAddOns) {
			super(uid, state);
			this.width = width;
			this.align = align;
			this.header = header;
			this.headerAddOns = headerAddOns;
		}

		/**
		 * @return true for a free width
		 */
		public boolean isWidthUndefined() {
			// null and * both mean free width; every other string counts as a fixed width, with no
			// check that it holds a number.
			return width == null || "*".equals(width);
		}

		/**
		 * @return the width in pixels (only when {@link #isWidthUndefined()} is false)
		 */
		public @Nullable String getWidth() {
			return width;
		}

		/**
		 * @return left, center or right, null for the default
		 */
		public @Nullable String getAlign() {
			return align;
		}

		/**
		 * @return the header text key of a table column
		 */
		public @Nullable String getHeader() {
			return header;
		}

		/**
		 * @return the header's arguments, may be null
		 */
		public @Nullable List<LabelAddOnDTO> getHeaderAddOns() {
			return headerAddOns;
		}
	}

	/**
	 * The main help of a section.
	 */
	public static class HelpItemDTO implements Serializable {

		private static final long serialVersionUID = 1L;

		/**
		 * Not an AbstractItemDTO: the help has no id or state, and the message collector never
		 * visits it.
		 */
		private final String id;

		/**
		 * @param id a resource key whose text names the main-help file
		 */
		public HelpItemDTO(String id) {
			this.id = id;
		}

		/**
		 * @return a resource key whose text names the main-help file
		 */
		public String getId() {
			return id;
		}
	}

	/**
	 * A text, in a section row or on the form.
	 */
	public static class LabelItemDTO extends AbstractItemDTO implements RowContent {

		private static final long serialVersionUID = 1L;

		private final Object name;

		private final int colspan;

		private final @Nullable String align;

		private final @Nullable String foregroundColor;

		private final @Nullable List<LabelAddOnDTO> labelAddOns;

		/**
		 * @param uid the id
		 * @param state the state
		 * @param name the text key
		 * @param colspan the number of columns spanned
		 * @param align left, center or right, null for the configured default
		 * @param foregroundColor a colour name of ColorConstants, null for the default
		 * @param labelAddOns the text's arguments, may be null
		 */
		public LabelItemDTO(DisplayItemUniqueID uid, int state, Object name, int colspan, @Nullable String align,
			@Nullable String foregroundColor, @Nullable List<LabelAddOnDTO> labelAddOns) {
			super(uid, state);
			this.name = name;
			this.colspan = colspan;
			this.align = align;
			this.foregroundColor = foregroundColor;
			this.labelAddOns = labelAddOns;
		}

		/**
		 * @return the text key
		 */
		public Object getName() {
			return name;
		}

		@Override
		public int getColspan() {
			return colspan;
		}

		/**
		 * @return left, center or right, null for the configured default
		 */
		public @Nullable String getAlign() {
			return align;
		}

		/**
		 * @return a colour name of ColorConstants, null for the default
		 */
		public @Nullable String getForegroundColor() {
			return foregroundColor;
		}

		/**
		 * @return the text's arguments, may be null
		 */
		public @Nullable List<LabelAddOnDTO> getLabelAddOns() {
			return labelAddOns;
		}

		/**
		 * @return every field, so that equal strings mean an equal label
		 */
		@Override
		public String toString() {
			// Every field is included because equal strings are taken to mean equal labels; a
			// field added to the class but not here would make differing labels look equal.
			// Add-ons print through LabelAddOnDTO.toString, e.g. [A, B] for keys A and B.
			return "Label[" + getUniqueItemIdentifier() + ", " + getState() + ", " + name + ", " + colspan + ", "
				+ align + ", " + foregroundColor + ", " + labelAddOns + "]";
		}
	}

	/**
	 * An input or output field bound to a data-model key. The UI changes value, state and messages
	 * while the user types.
	 */
	public static class ItemItemDTO extends SpanItemDTO implements DataModelItem {

		private static final long serialVersionUID = 1L;

		private final String dataModelKey;

		/**
		 * Not final, unlike most fields: the UI writes the typed value back through setValue.
		 */
		private @Nullable Object value;

		private final boolean readonly;

		/**
		 * The list reference is final but its content is not: addMessage and the UI change it.
		 */
		private final List<MessageItemDTO> messages;

		private final @Nullable AbstractConverter<?> converter;

		private final @Nullable OptionItemsDTO optionItems;

		private final int type;

		/**
		 * Not checked here; the documented minimum of 1 rests on the caller.
		 */
		private final int maxlength;

		private final @Nullable String foregroundColor;

		private final @Nullable String shortHelpKey;

		private final Item.@Nullable Layout layout;

		private final boolean validateIfLeftEmpty;

		/**
		 * @param uid the id
		 * @param state the state
		 * @param dataModelKey the data-model key
		 * @param value the value
		 * @param readonly true for an output field
		 * @param messages the messages (copied, the instances are kept)
		 * @param converter the renderer and input validator, null for none
		 * @param optionItems the options of a choice, null for none
		 * @param type 0 text, 1 radio, 2 combo, 3 checkbox, 4 textarea
		 * @param maxlength the maximum input length (at least 1)
		 * @param colspan the number of columns spanned
		 * @param rowspan the number of rows spanned
		 * @param align left, center or right, null for the default
		 * @param foregroundColor a colour name of ColorConstants, null for the default
		 * @param shortHelpKey the short-help key, null for none
		 * @param layout how a radio group is laid out, null for vertical
		 * @param validateIfLeftEmpty true to validate the field when it is left empty
		 */
		public ItemItemDTO(DisplayItemUniqueID uid, int state, String dataModelKey, @Nullable Object value,
			boolean readonly, List<MessageItemDTO> messages, @Nullable AbstractConverter<?> converter,
			@Nullable OptionItemsDTO optionItems, int type, int maxlength, int colspan, int rowspan,
			@Nullable String align, @Nullable String foregroundColor, @Nullable String shortHelpKey,
			Item.@Nullable Layout layout, boolean validateIfLeftEmpty) {
			super(uid, state, colspan, rowspan, align);
			this.dataModelKey = dataModelKey;
			this.value = value;
			this.readonly = readonly;
			// A copy, so addMessage and UI changes touch this field only; the message instances
			// stay shared, which the identity-based collecting on the form depends on.
			this.messages = new ArrayList<>(messages);
			this.converter = converter;
			this.optionItems = optionItems;
			this.type = type;
			this.maxlength = maxlength;
			this.foregroundColor = foregroundColor;
			this.shortHelpKey = shortHelpKey;
			this.layout = layout;
			this.validateIfLeftEmpty = validateIfLeftEmpty;
		}

		@Override
		public String getDataModelKey() {
			return dataModelKey;
		}

		@Override
		public @Nullable Object getValue() {
			return value;
		}

		/**
		 * @param value the new value
		 */
		public void setValue(@Nullable Object value) {
			this.value = value;
		}

		/**
		 * @param state the new state
		 */
		public void setState(int state) {
			// Makes the protected changeState public for fields, the one item kind here whose
			// state the UI changes.
			changeState(state);
		}

		/**
		 * @return true for an output field
		 */
		public boolean getReadonly() {
			return readonly;
		}

		/**
		 * @return the messages (a list of this item, the UI may change it)
		 */
		public List<MessageItemDTO> getMessages() {
			return messages;
		}

		/**
		 * @param message a message to add
		 */
		public void addMessage(MessageItemDTO message) {
			// Goes into this field's list only; the form's list shows it after
			// collectMessagesOnWizardDisplayForm runs again.
			messages.add(message);
		}

		/**
		 * @return the renderer and input validator, null for none
		 */
		public @Nullable AbstractConverter<?> getRendererAndInputValidator() {
			return converter;
		}

		/**
		 * @return the options of a choice, null for none
		 */
		public @Nullable OptionItemsDTO getOptionItems() {
			return optionItems;
		}

		/**
		 * @return 0 text, 1 radio, 2 combo, 3 checkbox, 4 textarea
		 */
		public int getType() {
			return type;
		}

		/**
		 * @return the maximum input length
		 */
		public int getMaxlength() {
			return maxlength;
		}

		/**
		 * @return a colour name of ColorConstants, null for the default
		 */
		public @Nullable String getForegroundColor() {
			return foregroundColor;
		}

		/**
		 * @return the short-help key, null for none
		 */
		public @Nullable String getShortHelpKey() {
			return shortHelpKey;
		}

		/**
		 * @return how a radio group is laid out, null for vertical
		 */
		public Item.@Nullable Layout getLayout() {
			return layout;
		}

		/**
		 * @return true to validate the field when it is left empty
		 */
		public boolean isValidateIfLeftEmpty() {
			return validateIfLeftEmpty;
		}
	}

	/**
	 * A button that runs a command ({@code /recalc.cmd} ...).
	 */
	public static class ButtonDTO extends AbstractItemDTO implements RowContent {

		private static final long serialVersionUID = 1L;

		private final String name;

		private final String uri;

		private final @Nullable String icon;

		private final @Nullable String dmk;

		private final @Nullable String dmkValue;

		private final @Nullable String target;

		/**
		 * Integer, not int, so null can stand for the default size.
		 */
		private final @Nullable Integer width;

		private final @Nullable Integer height;

		private final int colspan;

		/**
		 * @param uid the id
		 * @param state the state (11 disabled)
		 * @param name the text key
		 * @param uri the command uri
		 * @param icon the icon file name, null for none
		 * @param dmk the data-model key the command works on, null for none
		 * @param dmkValue the key of the value the command uses, null for none
		 * @param target the link target, null for none
		 * @param width the width in pixels, null for the default
		 * @param height the height in pixels, null for the default
		 * @param colspan the number of columns spanned
		 */
		public ButtonDTO(DisplayItemUniqueID uid, int state, String name, String uri, @Nullable String icon,
			@Nullable String dmk, @Nullable String dmkValue, @Nullable String target, @Nullable Integer width,
			@Nullable Integer height, int colspan) {
			super(uid, state);
			this.name = name;
			this.uri = uri;
			this.icon = icon;
			this.dmk = dmk;
			this.dmkValue = dmkValue;
			this.target = target;
			this.width = width;
			this.height = height;
			this.colspan = colspan;
		}

		/**
		 * @return the text key
		 */
		public String getName() {
			return name;
		}

		/**
		 * @return the command uri
		 */
		public String getUri() {
			return uri;
		}

		/**
		 * @return the icon file name, null for none
		 */
		public @Nullable String getIcon() {
			return icon;
		}

		/**
		 * @return the data-model key the command works on, null for none
		 */
		public @Nullable String getDmk() {
			return dmk;
		}

		/**
		 * @return the key of the value the command uses, null for none
		 */
		public @Nullable String getDmkValue() {
			return dmkValue;
		}

		/**
		 * @return the link target, null for none
		 */
		public @Nullable String getTarget() {
			return target;
		}

		/**
		 * @return the width in pixels, null for the default
		 */
		public @Nullable Integer getWidth() {
			return width;
		}

		/**
		 * @return the height in pixels, null for the default
		 */
		public @Nullable Integer getHeight() {
			return height;
		}

		@Override
		public int getColspan() {
			return colspan;
		}
	}

	/**
	 * A table: column definitions, the existing rows and the row a new entry gets.
	 */
	public static class TableItemDTO extends SpanItemDTO {

		private static final long serialVersionUID = 1L;

		private final String dataModelKey;

		private final @Nullable String header;

		private final @Nullable List<LabelAddOnDTO> labelAddOns;

		private final List<ColDefItemDTO> coldefs;

		private final List<RowItemDTO> rows;

		/**
		 * May be null when the table offers no new entry; it is not part of rows, so sorting rows
		 * leaves it in place.
		 */
		private final @Nullable RowItemDTO emptyRow;

		private final boolean editable;

		private final boolean readOnly;

		private final boolean onlyShowVisualizeButton;

		/**
		 * @param uid the id
		 * @param state the state (11 hides the table)
		 * @param dataModelKey the table key
		 * @param header the title key, null for none
		 * @param labelAddOns the title's arguments, may be null
		 * @param coldefs the columns
		 * @param rows the existing rows (a list the UI may sort)
		 * @param emptyRow the row of a new entry, null for none
		 * @param colspan the number of columns spanned
		 * @param rowspan the number of rows spanned
		 * @param align left, center or right, null for the default
		 * @param editable true to edit the cells in the table
		 * @param readOnly true for no add, edit and delete buttons
		 * @param onlyShowVisualizeButton true to offer only the visualize button
		 */
		public TableItemDTO(DisplayItemUniqueID uid, int state, String dataModelKey, @Nullable String header,
			@Nullable List<LabelAddOnDTO> labelAddOns, List<ColDefItemDTO> coldefs, List<RowItemDTO> rows,
			@Nullable RowItemDTO emptyRow, int colspan, int rowspan, @Nullable String align, boolean editable,
			boolean readOnly, boolean onlyShowVisualizeButton) {
			super(uid, state, colspan, rowspan, align);
			this.dataModelKey = dataModelKey;
			this.header = header;
			this.labelAddOns = labelAddOns;
			this.coldefs = coldefs;
			// Copied so the UI can sort the rows in place without reordering the caller's list;
			// coldefs, by contrast, is kept as given.
			this.rows = new ArrayList<>(rows);
			this.emptyRow = emptyRow;
			this.editable = editable;
			this.readOnly = readOnly;
			this.onlyShowVisualizeButton = onlyShowVisualizeButton;
		}

		/**
		 * @return the table key
		 */
		public String getDataModelKey() {
			return dataModelKey;
		}

		/**
		 * @return the title key, null for none
		 */
		public @Nullable String getHeader() {
			return header;
		}

		/**
		 * @return the title's arguments, may be null
		 */
		public @Nullable List<LabelAddOnDTO> getLabelAddOns() {
			return labelAddOns;
		}

		/**
		 * @return the columns
		 */
		public List<ColDefItemDTO> getColdefs() {
			return coldefs;
		}

		/**
		 * @return the existing rows (sorted in place by the UI)
		 */
		public List<RowItemDTO> getRows() {
			return rows;
		}

		/**
		 * @return the row of a new entry, null for none
		 */
		public @Nullable RowItemDTO getEmptyRow() {
			return emptyRow;
		}

		/**
		 * @return true to edit the cells in the table
		 */
		public boolean isEditable() {
			return editable;
		}

		/**
		 * @return true for no add, edit and delete buttons
		 */
		public boolean isReadOnly() {
			return readOnly;
		}

		/**
		 * @return true to offer only the visualize button
		 */
		public boolean getOnlyShowVisualizeButton() {
			return onlyShowVisualizeButton;
		}
	}

	/**
	 * A line break on the form.
	 */
	public static class BRItemDTO extends AbstractItemDTO {

		private static final long serialVersionUID = 1L;

		/**
		 * @param uid the id
		 */
		public BRItemDTO(DisplayItemUniqueID uid) {
			// A line break has no state of its own, so it is always built in state 1, ok.
			super(uid, 1);
		}
	}

	/**
	 * A file attached to the declaration, held under a data-model key.
	 */
	public static class FileDetailsItemDTO extends AbstractItemDTO implements DataModelItem {

		private static final long serialVersionUID = 1L;

		private final String dataModelKey;

		/**
		 * Final and without a setter, unlike the value of ItemItemDTO.
		 */
		private final @Nullable Object value;

		/**
		 * @param uid the id
		 * @param state the state
		 * @param dataModelKey the data-model key
		 * @param value the file details
		 */
		public FileDetailsItemDTO(DisplayItemUniqueID uid, int state, String dataModelKey, @Nullable Object value) {
			super(uid, state);
			this.dataModelKey = dataModelKey;
			this.value = value;
		}

		@Override
		public @Nullable Object getValue() {
			return value;
		}

		@Override
		public String getDataModelKey() {
			return dataModelKey;
		}
	}

	/**
	 * An argument ({@code {0}}, {@code {1}} ...) of a text: the value of a data-model item.
	 */
	public static class LabelAddOnDTO implements Serializable {

		private static final long serialVersionUID = 1L;

		private final String dmk;

		/**
		 * @param dmk the data-model key of the value
		 */
		public LabelAddOnDTO(String dmk) {
			this.dmk = dmk;
		}

		/**
		 * @return the data-model key of the value
		 */
		public String getDmk() {
			return dmk;
		}

		/**
		 * @return the data-model key
		 */
		@Override
		public String toString() {
			// Only the key, so a list of add-ons prints as the bracketed keys.
			return dmk;
		}
	}

	/**
	 * The navigation tree and the key of the page selected in it. Equal trees are equal.
	 */
	public static class NavigationDTO implements Serializable {

		private static final long serialVersionUID = 1L;

		private final String thisKey;

		private final List<NavigationsItemDTO> children;

		/**
		 * @param thisKey the key of the selected page
		 * @param children the top-level pages
		 */
		public NavigationDTO(String thisKey, List<NavigationsItemDTO> children) {
			this.thisKey = thisKey;
			// Kept as given: changing the list after the tree went into a hash set or map changes
			// its hash and breaks the lookup.
			this.children = children;
		}

		/**
		 * @return the key of the selected page
		 */
		public String getThisKey() {
			return thisKey;
		}

		/**
		 * @return the top-level pages
		 */
		public List<NavigationsItemDTO> getChildren() {
			return children;
		}

		@Override
		public boolean equals(Object obj) {
			// instanceof is false for null, so null needs no separate check and yields false.
			if (!(obj instanceof NavigationDTO)) {
				return false;
			}
			NavigationDTO other = (NavigationDTO) obj;
			// Value equality, unlike the identity-compared messages; List.equals compares the
			// children element by element through NavigationsItemDTO.equals, so the whole tree is
			// compared.
			return thisKey.equals(other.thisKey) && children.equals(other.children);
		}

		@Override
		public int hashCode() {
			// Hashes exactly the fields equals compares, which keeps equal trees at equal hashes;
			// it recurses through every child.
			return Objects.hash(thisKey, children);
		}
	}

	/**
	 * One page in the navigation tree. Items with equal key, title, state and children are equal.
	 */
	public static class NavigationsItemDTO implements Serializable {

		private static final long serialVersionUID = 1L;

		private final String key;

		private final String title;

		private final int state;

		private final List<NavigationsItemDTO> children;

		/**
		 * @param key the page key
		 * @param title the title key
		 * @param state the state (11 not navigable, 12 not selectable)
		 * @param children the sub pages
		 */
		public NavigationsItemDTO(String key, String title, int state, List<NavigationsItemDTO> children) {
			this.key = key;
			this.title = title;
			this.state = state;
			// Kept as given, like the children of NavigationDTO; the hash follows later changes to
			// it.
			this.children = children;
		}

		/**
		 * @return the page key
		 */
		public String getKey() {
			return key;
		}

		/**
		 * @return the title key
		 */
		public String getTitle() {
			return title;
		}

		/**
		 * @return the state (11 not navigable, 12 not selectable)
		 */
		public int getState() {
			return state;
		}

		/**
		 * @return the sub pages
		 */
		public List<NavigationsItemDTO> getChildren() {
			return children;
		}

		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof NavigationsItemDTO)) {
				return false;
			}
			NavigationsItemDTO other = (NavigationsItemDTO) obj;
			// The state counts too, so a page turning greyed or not selectable makes otherwise
			// equal trees differ; the title is compared as a key, not as translated text.
			return key.equals(other.key) && title.equals(other.title) && state == other.state
				&& children.equals(other.children);
		}

		@Override
		public int hashCode() {
			// Same fields as equals, so equal items hash alike.
			return Objects.hash(key, title, state, children);
		}
	}
}
