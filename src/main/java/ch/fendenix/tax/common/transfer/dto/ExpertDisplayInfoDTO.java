package ch.fendenix.tax.common.transfer.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.Nullable;

import ch.fendenix.tax.common.engine.wizarddisplay.DisplayItemUniqueID;
import ch.fendenix.tax.common.transfer.dto.convert.AbstractConverter;
import ch.fendenix.tax.common.transfer.dto.convert.AbstractConverter.ConverterContext;
import ch.fendenix.tax.common.transfer.util.WizardLabelAddOnHelper;

/**
 * One expert form as the engine hands it to the UI: the positioned items drawn on the form image,
 * the navigation column, the form state and the messages of its fields. Positions and sizes are in
 * points; the getters taking a zoom give pixels ({@code round(value * zoom)}).
 */
public class ExpertDisplayInfoDTO implements DisplayInfoDTO, Serializable {

	private static final long serialVersionUID = 1L;

	/** Left alignment code. */
	public static final int ALIGN_LEFT = 0;

	/** Centred alignment code. */
	public static final int ALIGN_CENTER = 1;

	/** Right alignment code. */
	public static final int ALIGN_RIGHT = 2;

	private final String accessKey;

	private final String name;

	private final @Nullable ImageDTO guiBackground;

	private final List<ItemDTO> items;

	private final List<NavigationDTO> navigationItems;

	private final int state;

	private final boolean multiFormIndex;

	/**
	 * refreshMessages replaces this list rather than updating it, so a list fetched earlier keeps
	 * its old contents.
	 */
	private List<MessageItemDTO> messages = new ArrayList<>();

	/**
	 * A shared immutable empty list until the engine sets warnings.
	 */
	private Collection<MessageItemDTO> deleteWarnings = Collections.emptyList();

	/**
	 * @param accessKey the key of the form shown (multi-form entries {@code key[n]})
	 * @param name the form name, used as help key
	 * @param guiBackground the form image, null for none
	 * @param items the items on the form, in tab order
	 * @param navigationItems the navigation column
	 * @param state the worst state of the form's items
	 * @param multiFormIndex true for the index page of a multi-form (no items, the entries of the
	 *        selected navigation item are listed instead)
	 */
	public ExpertDisplayInfoDTO(String accessKey, String name, @Nullable ImageDTO guiBackground, List<ItemDTO> items,
		List<NavigationDTO> navigationItems, int state, boolean multiFormIndex) {
		// The item and navigation lists are kept as given, not copied.
		this.accessKey = accessKey;
		this.name = name;
		this.guiBackground = guiBackground;
		this.items = items;
		this.navigationItems = navigationItems;
		this.state = state;
		this.multiFormIndex = multiFormIndex;
		// Runs last because it reads items, so the messages start as those of the items as built.
		refreshMessages();
	}

	/**
	 * Translates a text key with the rendered values of its add-ons as arguments {0}, {1} ...
	 *
	 * @param key the resource key
	 * @param addOns the add-ons, may be null
	 * @param ctx the context giving the localization and the data model
	 * @return the translated text, or the key when there is no localization
	 */
	public static String getLabelText(String key, @Nullable List<WizardDisplayInfoDTO.LabelAddOnDTO> addOns,
		ConverterContext ctx) {
		LocalizationHelper lh = ctx.getLocalizationHelper();
		// With no localization helper the key itself is shown, and the add-ons are not rendered.
		if (lh == null) {
			return key;
		}
		return lh.translate(key, WizardLabelAddOnHelper.getReplacements(addOns, ctx));
	}

	/**
	 * Collects the messages again from the model items of the value items and table cells, so
	 * that messages the UI has put on an item since (failed input) are listed. The same message
	 * instances are kept, each once.
	 */
	public void refreshMessages() {
		// Identity, not equals: one message instance shared by several items is listed once, while
		// two equal but separate messages are both listed.
		Map<MessageItemDTO, Boolean> seen = new IdentityHashMap<>();
		List<MessageItemDTO> result = new ArrayList<>();
		// Only value items and tables are scanned; labels, links and buttons carry no model item.
		for (ItemDTO item : items) {
			if (item instanceof ValueItemDTO) {
				addMessages(((ValueItemDTO) item).getModelItem(), seen, result);
			} else if (item instanceof TableDTO) {
				// Input rows include the empty row, so messages on its cells are listed too.
				for (TableDTO.RowDTO row : ((TableDTO) item).getInputRows()) {
					for (Object cell : row.getValues()) {
						if (cell instanceof TableDTO.ValueCellDTO) {
							addMessages(((TableDTO.ValueCellDTO) cell).getModelItem(), seen, result);
						} else if (cell instanceof ValueItemDTO) {
							addMessages(((ValueItemDTO) cell).getModelItem(), seen, result);
						}
					}
				}
			}
		}
		messages = result;
	}

	private static void addMessages(@Nullable ModelItemDTO mi, Map<MessageItemDTO, Boolean> seen,
		List<MessageItemDTO> result) {
		if (mi != null) {
			for (MessageItemDTO msg : mi.getMessages()) {
				// put returns null only the first time an instance is seen, which keeps the
				// messages in first-seen order.
				if (seen.put(msg, Boolean.TRUE) == null) {
					result.add(msg);
				}
			}
		}
	}

	/**
	 * @return the messages of the form's fields (never null)
	 */
	public List<MessageItemDTO> getMessages() {
		// The collected list itself, not a copy.
		return messages;
	}

	/**
	 * @return the items drawn on the form, in tab order
	 */
	public List<ItemDTO> getItems() {
		return items;
	}

	/**
	 * @return the navigation column
	 */
	public List<NavigationDTO> getNavigationItems() {
		return navigationItems;
	}

	/**
	 * @return the form name (help key)
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return the key of the form shown
	 */
	public String getAccessKey() {
		return accessKey;
	}

	/**
	 * @return the worst state of the form's items (1 ok, 2 warning, 3 missing, 4 error, 11 n/a)
	 */
	public int getState() {
		return state;
	}

	/**
	 * @return the form image, or null
	 */
	public @Nullable ImageDTO getGuiBackground() {
		return guiBackground;
	}

	/**
	 * @return true when this is the index page of a multi-form
	 */
	public boolean isMultiFormIndex() {
		return multiFormIndex;
	}

	/**
	 * @return the values an update would delete, empty when none (never null)
	 */
	public Collection<MessageItemDTO> getDeleteWarnings() {
		return deleteWarnings;
	}

	/**
	 * Set by the engine when an update was not applied because it would delete values.
	 *
	 * @param deleteWarnings one message per value that would be deleted
	 */
	public void setDeleteWarnings(Collection<MessageItemDTO> deleteWarnings) {
		// Stored as given, not copied.
		this.deleteWarnings = deleteWarnings;
	}

	private static int zoomed(float value, float zoom) {
		// Math.round on a float rounds half up. 10.5 points at zoom 1 give 11 pixels; 12.3 at zoom
		// 1.5 (18.45) give 18. Each value is rounded on its own, so x plus width in pixels may
		// differ by one from the rounded right edge.
		return Math.round(value * zoom);
	}

	private static String alignment(int align) {
		switch (align) {
		case ALIGN_CENTER:
			return "center";
		case ALIGN_RIGHT:
			return "right";
		// Any unknown code ends up here too, giving left.
		default:
			return "left";
		}
	}

	/**
	 * The form image.
	 */
	public static class ImageDTO implements Serializable {

		private static final long serialVersionUID = 1L;

		private final String fileName;

		/**
		 * @param fileName the image file, relative to the form image folder
		 */
		public ImageDTO(String fileName) {
			this.fileName = fileName;
		}

		/**
		 * @return the image file, relative to the form image folder
		 */
		public String getFileName() {
			return fileName;
		}
	}

	/**
	 * A rectangle in points; the getters taking a zoom give pixels.
	 */
	public abstract static class BoundsDTO implements Serializable {

		private static final long serialVersionUID = 1L;

		private final float x;

		private final float y;

		private final float width;

		private final float height;

		/**
		 * @param x left edge in points
		 * @param y top edge in points
		 * @param width width in points
		 * @param height height in points
		 */
		protected BoundsDTO(float x, float y, float width, float height) {
			this.x = x;
			this.y = y;
			this.width = width;
			this.height = height;
		}

		/**
		 * @param zoom pixels per point
		 * @return the left edge in pixels
		 */
		public int getX(float zoom) {
			return zoomed(x, zoom);
		}

		/**
		 * @param zoom pixels per point
		 * @return the top edge in pixels
		 */
		public int getY(float zoom) {
			return zoomed(y, zoom);
		}

		/**
		 * @param zoom pixels per point
		 * @return the width in pixels
		 */
		public int getWidth(float zoom) {
			return zoomed(width, zoom);
		}

		/**
		 * @param zoom pixels per point
		 * @return the height in pixels
		 */
		public int getHeight(float zoom) {
			return zoomed(height, zoom);
		}

		/**
		 * @return the width in points
		 */
		protected float getRawWidth() {
			return width;
		}

		/**
		 * @return position and size in points, {@code x,y wxh}
		 */
		protected String boundsString() {
			// Raw float points, e.g. 10.0,20.5 100.0x12.0.
			return x + "," + y + " " + width + "x" + height;
		}
	}

	/**
	 * Base of everything placed on a form; positions and sizes in points.
	 */
	public abstract static class ItemDTO extends BoundsDTO {

		private static final long serialVersionUID = 1L;

		private final DisplayItemUniqueID uid;

		private final @Nullable ColorDTO bgColor;

		private final int state;

		/**
		 * @param uid the id, stable between calls
		 * @param x left edge in points
		 * @param y top edge in points
		 * @param width width in points
		 * @param height height in points
		 * @param bgColor background, null for none
		 * @param state the item state
		 */
		protected ItemDTO(DisplayItemUniqueID uid, float x, float y, float width, float height,
			@Nullable ColorDTO bgColor, int state) {
			super(x, y, width, height);
			this.uid = uid;
			this.bgColor = bgColor;
			this.state = state;
		}

		/**
		 * @return the id, stable between calls
		 */
		public DisplayItemUniqueID getUniqueItemIdentifier() {
			return uid;
		}

		/**
		 * @return the background, or null
		 */
		public @Nullable ColorDTO getBgColor() {
			return bgColor;
		}

		/**
		 * @return the item state (11 = not applicable)
		 */
		public int getState() {
			return state;
		}

		@Override
		public String toString() {
			return getClass().getSimpleName() + "[" + uid + " " + boundsString() + " state " + state + "]";
		}
	}

	/**
	 * An input field bound to a data-model key.
	 */
	public static class ValueItemDTO extends ItemDTO {

		private static final long serialVersionUID = 1L;

		private final String dataModelKey;

		/**
		 * Not final: the UI replaces it after input, and refreshMessages then lists its messages.
		 */
		private @Nullable ModelItemDTO modelItem;

		private final int type;

		private final boolean readonly;

		private final @Nullable AbstractConverter<?> converter;

		private final @Nullable OptionItemsDTO optionItems;

		private final @Nullable List<ValuePositionDTO> valuePositions;

		private final @Nullable FontDTO font;

		private final int align;

		private final @Nullable String shortHelpKey;

		private final boolean autoWidthOnFocus;

		/**
		 * @param uid the id
		 * @param x left edge in points
		 * @param y top edge in points
		 * @param width width in points
		 * @param height height in points
		 * @param bgColor background, or null
		 * @param state the item state
		 * @param dataModelKey the data-model key (with table indices)
		 * @param modelItem a copy of the model item (non-null for editable items)
		 * @param type 0 text, 1 radio, 2 combo, 3 checkbox, 4 textarea
		 * @param readonly true when the field cannot be edited
		 * @param converter renderer and input validator
		 * @param optionItems the choices, or null
		 * @param valuePositions one position per option (radio on a form), or null
		 * @param font the font, or null for the default
		 * @param align one of the ALIGN_ codes
		 * @param shortHelpKey short-help key, or null
		 * @param autoWidthOnFocus true when the field widens to its text while focused
		 */
		public ValueItemDTO(DisplayItemUniqueID uid, float x, float y, float width, float height,
			@Nullable ColorDTO bgColor, int state, String dataModelKey, @Nullable ModelItemDTO modelItem, int type,
			boolean readonly, @Nullable AbstractConverter<?> converter, @Nullable OptionItemsDTO optionItems,
			@Nullable List<ValuePositionDTO> valuePositions, @Nullable FontDTO font, int align,
			@Nullable String shortHelpKey, boolean autoWidthOnFocus) {
			super(uid, x, y, width, height, bgColor, state);
			this.dataModelKey = dataModelKey;
			this.modelItem = modelItem;
			this.type = type;
			this.readonly = readonly;
			this.converter = converter;
			this.optionItems = optionItems;
			this.valuePositions = valuePositions;
			this.font = font;
			this.align = align;
			this.shortHelpKey = shortHelpKey;
			this.autoWidthOnFocus = autoWidthOnFocus;
		}

		/**
		 * @return the model item copy (value, state, messages)
		 */
		public @Nullable ModelItemDTO getModelItem() {
			return modelItem;
		}

		/**
		 * @param modelItem the model item the UI put after input
		 */
		public void setModelItem(ModelItemDTO modelItem) {
			this.modelItem = modelItem;
		}

		/**
		 * @return the data-model key
		 */
		public String getDataModelKey() {
			return dataModelKey;
		}

		/**
		 * @return 0 text, 1 radio, 2 combo, 3 checkbox, 4 textarea
		 */
		public int getType() {
			return type;
		}

		/**
		 * @return true when the field cannot be edited
		 */
		public boolean isReadonly() {
			return readonly;
		}

		/**
		 * @return the converter, or null
		 */
		public @Nullable AbstractConverter<?> getRendererAndInputValidator() {
			return converter;
		}

		/**
		 * @return the choices, or null
		 */
		public @Nullable OptionItemsDTO getOptionItems() {
			return optionItems;
		}

		/**
		 * @return the option positions (relative to the item origin), or null
		 */
		public @Nullable List<ValuePositionDTO> getValuePositions() {
			return valuePositions;
		}

		/**
		 * @return the font, or null
		 */
		public @Nullable FontDTO getFont() {
			return font;
		}

		/**
		 * @return "left", "center" or "right"
		 */
		public String getAlignmentString() {
			return alignment(align);
		}

		/**
		 * @return the short-help key, or null
		 */
		public @Nullable String getShortHelpKey() {
			return shortHelpKey;
		}

		/**
		 * @return true when the field widens to its text while focused
		 */
		public boolean isAutoWidthOnFocus() {
			return autoWidthOnFocus;
		}

		@Override
		public String toString() {
			return super.toString() + " " + dataModelKey + "=" + modelItem;
		}
	}

	/**
	 * Where one option of a value item is drawn (e.g. one radio box), relative to the item origin.
	 */
	public static class ValuePositionDTO extends BoundsDTO {

		private static final long serialVersionUID = 1L;

		private final Object value;

		/**
		 * @param value the option value
		 * @param x left edge in points, relative to the item
		 * @param y top edge in points, relative to the item
		 * @param width width in points
		 * @param height height in points
		 */
		public ValuePositionDTO(Object value, float x, float y, float width, float height) {
			// Relative to the owning value item, so the item's x and y must be added for form
			// coordinates.
			super(x, y, width, height);
			this.value = value;
		}

		/**
		 * @return the option value
		 */
		public Object getValue() {
			return value;
		}
	}

	/**
	 * A text on the form; a resource key with optional values as arguments.
	 */
	public static class LabelDTO extends ItemDTO {

		private static final long serialVersionUID = 1L;

		private final String key;

		private final @Nullable List<WizardDisplayInfoDTO.LabelAddOnDTO> addOns;

		/**
		 * Values at build time, used only in the digest. getText renders the add-ons anew from the
		 * context, so the two can differ.
		 */
		private final List<Object> addOnValues;

		private final @Nullable FontDTO font;

		private final int align;

		/**
		 * @param uid the id
		 * @param x left edge in points
		 * @param y top edge in points
		 * @param width width in points
		 * @param height height in points
		 * @param bgColor background, or null
		 * @param key the resource key
		 * @param addOns the arguments, or null
		 * @param addOnValues the arguments' model values when built (part of the digest)
		 * @param font the font, or null
		 * @param align one of the ALIGN_ codes
		 */
		public LabelDTO(DisplayItemUniqueID uid, float x, float y, float width, float height,
			@Nullable ColorDTO bgColor, String key, @Nullable List<WizardDisplayInfoDTO.LabelAddOnDTO> addOns,
			List<Object> addOnValues, @Nullable FontDTO font, int align) {
			// Labels always have state 1.
			super(uid, x, y, width, height, bgColor, 1);
			this.key = key;
			this.addOns = addOns;
			this.addOnValues = addOnValues;
			this.font = font;
			this.align = align;
		}

		/**
		 * @param ctx localization and data model
		 * @return the translated text with its arguments
		 */
		public String getText(ConverterContext ctx) {
			return getLabelText(key, addOns, ctx);
		}

		/**
		 * @return the resource key
		 */
		public String getKey() {
			return key;
		}

		/**
		 * @return the font, or null
		 */
		public @Nullable FontDTO getFont() {
			return font;
		}

		/**
		 * @return "left", "center" or "right"
		 */
		public String getAlignmentString() {
			return alignment(align);
		}

		/**
		 * Every field that changes the drawn label, used as the label's digest.
		 */
		@Override
		public String toString() {
			// Add-ons enter the digest only through their build-time values, so a label whose
			// add-on values change gets a different digest.
			return super.toString() + " " + key + addOnValues + " " + font + " " + align;
		}
	}

	/**
	 * A text that opens another form when clicked.
	 */
	public static class LinkItemDTO extends ItemDTO {

		private static final long serialVersionUID = 1L;

		private final String key;

		private final @Nullable List<WizardDisplayInfoDTO.LabelAddOnDTO> addOns;

		private final String formularKey;

		/**
		 * @param uid the id
		 * @param x left edge in points
		 * @param y top edge in points
		 * @param width width in points
		 * @param height height in points
		 * @param bgColor background, or null
		 * @param key the resource key of the text
		 * @param addOns the arguments, or null
		 * @param formularKey the access key of the form opened
		 */
		public LinkItemDTO(DisplayItemUniqueID uid, float x, float y, float width, float height,
			@Nullable ColorDTO bgColor, String key, @Nullable List<WizardDisplayInfoDTO.LabelAddOnDTO> addOns,
			String formularKey) {
			// Links always have state 1.
			super(uid, x, y, width, height, bgColor, 1);
			this.key = key;
			this.addOns = addOns;
			this.formularKey = formularKey;
		}

		/**
		 * @param ctx localization and data model
		 * @return the translated text
		 */
		public String getText(ConverterContext ctx) {
			return getLabelText(key, addOns, ctx);
		}

		/**
		 * @return the access key of the form opened
		 */
		public String getFormularKey() {
			return formularKey;
		}
	}

	/**
	 * A button running a command URI (e.g. {@code /recalc.cmd}).
	 */
	public static class ButtonDTO extends ItemDTO {

		private static final long serialVersionUID = 1L;

		private final String key;

		private final String uri;

		private final @Nullable String commandDmk;

		private final @Nullable String valueDmk;

		private final @Nullable String target;

		private final @Nullable String icon;

		private final @Nullable Integer widthHint;

		private final @Nullable Integer heightHint;

		/**
		 * @param uid the id
		 * @param x left edge in points
		 * @param y top edge in points
		 * @param width width in points
		 * @param height height in points
		 * @param bgColor background, or null
		 * @param state 11 = disabled
		 * @param key the resource key of the text
		 * @param uri the command URI
		 * @param commandDmk the data-model key the command works on, or null
		 * @param valueDmk the data-model key the command writes, or null
		 * @param target the link target, or null
		 * @param icon the icon file, or null
		 * @param widthHint a width hint for layouts, or null
		 * @param heightHint a height hint for layouts, or null
		 */
		public ButtonDTO(DisplayItemUniqueID uid, float x, float y, float width, float height,
			@Nullable ColorDTO bgColor, int state, String key, String uri, @Nullable String commandDmk,
			@Nullable String valueDmk, @Nullable String target, @Nullable String icon, @Nullable Integer widthHint,
			@Nullable Integer heightHint) {
			super(uid, x, y, width, height, bgColor, state);
			this.key = key;
			this.uri = uri;
			this.commandDmk = commandDmk;
			this.valueDmk = valueDmk;
			this.target = target;
			this.icon = icon;
			this.widthHint = widthHint;
			this.heightHint = heightHint;
		}

		/**
		 * @return the resource key of the text
		 */
		public String getKey() {
			return key;
		}

		/**
		 * @return the command URI
		 */
		public String getUri() {
			return uri;
		}

		/**
		 * @return the data-model key the command works on, or null
		 */
		public @Nullable String getCommandDmk() {
			return commandDmk;
		}

		/**
		 * @return the data-model key the command writes, or null
		 */
		public @Nullable String getValueDmk() {
			return valueDmk;
		}

		/**
		 * @return the link target, or null
		 */
		public @Nullable String getTarget() {
			return target;
		}

		/**
		 * @return the icon file, or null
		 */
		public @Nullable String getIcon() {
			return icon;
		}

		/**
		 * @return a width hint for layouts, or null (the bounds give the size on a form)
		 */
		public @Nullable Integer getWidth() {
			// Returns the hint despite the name. It overloads BoundsDTO.getWidth(float), which
			// still gives the pixel width from the bounds.
			return widthHint;
		}

		/**
		 * @return a height hint for layouts, or null
		 */
		public @Nullable Integer getHeight() {
			return heightHint;
		}
	}

	/**
	 * A table bound to a data-model table: columns, the rows in the model and (when editable) an
	 * empty row for a new entry.
	 */
	public static class TableDTO extends ItemDTO {

		private static final long serialVersionUID = 1L;

		private final String dataModelKey;

		private final @Nullable String title;

		private final @Nullable FontDTO titleFont;

		private final int rowHeight;

		private final boolean headerVisible;

		private final boolean readonly;

		private final boolean enhanced;

		private final List<ColumnDTO> columns;

		private final List<RowDTO> rows;

		/**
		 * @param uid the id
		 * @param x left edge in points
		 * @param y top edge in points
		 * @param width width in points
		 * @param height height in points
		 * @param bgColor background, or null
		 * @param state the worst state of the rows (11 = not applicable)
		 * @param dataModelKey the table key (e.g. {@code Kinder.Kind})
		 * @param title the title resource key, or null
		 * @param titleFont the header font, or null
		 * @param rowHeight the row height in points
		 * @param headerVisible true when the column titles show
		 * @param readonly true when nothing can be edited (editable is the opposite)
		 * @param enhanced true for rows of free items (one column spanning the table)
		 * @param columns all columns, in cell order
		 * @param rows the rows, an empty row last when editable
		 */
		public TableDTO(DisplayItemUniqueID uid, float x, float y, float width, float height,
			@Nullable ColorDTO bgColor, int state, String dataModelKey, @Nullable String title,
			@Nullable FontDTO titleFont, int rowHeight, boolean headerVisible, boolean readonly, boolean enhanced,
			List<ColumnDTO> columns, List<RowDTO> rows) {
			super(uid, x, y, width, height, bgColor, state);
			this.dataModelKey = dataModelKey;
			this.title = title;
			this.titleFont = titleFont;
			this.rowHeight = rowHeight;
			this.headerVisible = headerVisible;
			this.readonly = readonly;
			this.enhanced = enhanced;
			this.columns = columns;
			// Copied into an ArrayList so that sorting and row edits through getInputRows never
			// touch the caller's list, and the list can always be modified. The columns are not
			// copied.
			this.rows = new ArrayList<>(rows);
		}

		/**
		 * @return the table key
		 */
		public String getDataModelKey() {
			return dataModelKey;
		}

		/**
		 * @return the title resource key, or null
		 */
		public @Nullable String getTitle() {
			return title;
		}

		/**
		 * @return the header font, or null
		 */
		public @Nullable FontDTO getTitleFont() {
			return titleFont;
		}

		/**
		 * @return the row height in points
		 */
		public int getRowHeight() {
			return rowHeight;
		}

		/**
		 * @return true when the column titles show
		 */
		public boolean isHeaderVisible() {
			return headerVisible;
		}

		/**
		 * @return true when nothing can be edited
		 */
		public boolean isReadonly() {
			return readonly;
		}

		/**
		 * @return true when cells can be edited (always the opposite of readonly)
		 */
		public boolean isEditable() {
			return !readonly;
		}

		/**
		 * @return true for rows of free items
		 */
		public boolean isEnhanced() {
			return enhanced;
		}

		/**
		 * @return the width in points
		 */
		public int getWidth() {
			// The width in points, rounded: 120.6 gives 121. getWidth(zoom) gives pixels instead.
			return Math.round(getRawWidth());
		}

		/**
		 * @return all columns, in the order of the row values
		 */
		public List<ColumnDTO> getAllColumns() {
			return columns;
		}

		/**
		 * @return the visible columns
		 */
		public List<ColumnDTO> getInputColumns() {
			// A new list on each call, so changes to it are not seen by the table. The stored sort
			// index counts positions in this list.
			List<ColumnDTO> result = new ArrayList<>();
			for (ColumnDTO col : columns) {
				if (col.isVisible()) {
					result.add(col);
				}
			}
			return result;
		}

		/**
		 * @return the rows including the empty row (the live list; sorting reorders it)
		 */
		public List<RowDTO> getInputRows() {
			return rows;
		}

		/**
		 * @return the rows in the model, without the empty row
		 */
		public List<RowDTO> getPrintRows() {
			// A new list on each call; the table's own order is kept.
			List<RowDTO> result = new ArrayList<>();
			for (RowDTO row : rows) {
				if (!row.isEmptyRow()) {
					result.add(row);
				}
			}
			return result;
		}

		/**
		 * One column of a table; position and width in points relative to the table.
		 */
		public static class ColumnDTO implements Serializable {

			private static final long serialVersionUID = 1L;

			private final String title;

			/**
			 * Whole points, unlike the float bounds of items. getWidth(zoom) widens width to float
			 * for the shared rounding.
			 */
			private final int x;

			private final int width;

			private final int type;

			private final boolean readonly;

			private final @Nullable FontDTO font;

			private final @Nullable ColorDTO background;

			private final @Nullable AbstractConverter<?> converter;

			private final @Nullable String shortHelpKey;

			private final boolean autoWidth;

			private final @Nullable String dataModelKey;

			private final int align;

			private final boolean visible;

			private final @Nullable List<WizardDisplayInfoDTO.LabelAddOnDTO> titleAddOns;

			private final boolean sortable;

			private final boolean mandatory;

			private final DisplayItemUniqueID uid;

			private final @Nullable ColorDTO titleBackground;

			private final @Nullable FontDTO titleFont;

			/**
			 * @param title the title resource key ("" for none)
			 * @param x left edge in points, relative to the table
			 * @param width width in points
			 * @param type the widget type of the cells (0 text ...)
			 * @param readonly true when the cells cannot be edited
			 * @param font the cell font, or null
			 * @param background the cell background, or null
			 * @param converter renderer and input validator of the cells, or null
			 * @param shortHelpKey short-help key, or null
			 * @param autoWidth true when a cell widens to its text
			 * @param dataModelKey the column key relative to the row, or null
			 * @param align one of the ALIGN_ codes
			 * @param visible false for columns only kept for their values
			 * @param titleAddOns arguments of the title, or null
			 * @param sortable true when the rows can be sorted by this column
			 * @param mandatory true when the cells need a value
			 * @param uid the id
			 * @param titleBackground the header background, or null
			 * @param titleFont the header font, or null
			 */
			public ColumnDTO(String title, int x, int width, int type, boolean readonly, @Nullable FontDTO font,
				@Nullable ColorDTO background, @Nullable AbstractConverter<?> converter, @Nullable String shortHelpKey,
				boolean autoWidth, @Nullable String dataModelKey, int align, boolean visible,
				@Nullable List<WizardDisplayInfoDTO.LabelAddOnDTO> titleAddOns, boolean sortable, boolean mandatory,
				DisplayItemUniqueID uid, @Nullable ColorDTO titleBackground, @Nullable FontDTO titleFont) {
				this.title = title;
				this.x = x;
				this.width = width;
				this.type = type;
				this.readonly = readonly;
				this.font = font;
				this.background = background;
				this.converter = converter;
				this.shortHelpKey = shortHelpKey;
				this.autoWidth = autoWidth;
				this.dataModelKey = dataModelKey;
				this.align = align;
				this.visible = visible;
				this.titleAddOns = titleAddOns;
				this.sortable = sortable;
				this.mandatory = mandatory;
				this.uid = uid;
				this.titleBackground = titleBackground;
				this.titleFont = titleFont;
			}

			/**
			 * @return the title resource key
			 */
			public String getTitle() {
				return title;
			}

			/**
			 * @param zoom pixels per point
			 * @return width in pixels
			 */
			public int getWidth(float zoom) {
				return zoomed(width, zoom);
			}

			/**
			 * @return the widget type of the cells
			 */
			public int getType() {
				return type;
			}

			/**
			 * @return true when the cells cannot be edited
			 */
			public boolean isReadonly() {
				return readonly;
			}

			/**
			 * @return the cell background, or null
			 */
			public @Nullable ColorDTO getBackground() {
				return background;
			}

			/**
			 * @return the converter of the cells, or null
			 */
			public @Nullable AbstractConverter<?> getRendererAndInputValidator() {
				return converter;
			}

			/**
			 * @return the short-help key, or null
			 */
			public @Nullable String getShortHelpKey() {
				return shortHelpKey;
			}

			/**
			 * @return "left", "center" or "right"
			 */
			public String getAlignmentString() {
				return alignment(align);
			}

			/**
			 * @return false for columns only kept for their values
			 */
			public boolean isVisible() {
				return visible;
			}

			/**
			 * @return the title arguments, or null
			 */
			public @Nullable List<WizardDisplayInfoDTO.LabelAddOnDTO> getTitleAddOns() {
				return titleAddOns;
			}

			/**
			 * @return the id
			 */
			public DisplayItemUniqueID getUniqueItemIdentifier() {
				return uid;
			}

			@Override
			public String toString() {
				return "ColumnDTO[" + uid + " " + title + " " + dataModelKey + "]";
			}
		}

		/**
		 * One row: a cell per column of {@link TableDTO#getAllColumns()}, in that order.
		 */
		public static class RowDTO implements Serializable {

			private static final long serialVersionUID = 1L;

			private final DisplayItemUniqueID uid;

			private final String dmkTableEntry;

			private final boolean emptyRow;

			private final boolean deletable;

			private final int state;

			/**
			 * Not copied. Cell i belongs to column i of getAllColumns.
			 */
			private final List<Object> values;

			/**
			 * @param uid the id
			 * @param dmkTableEntry the row key (e.g. {@code Kinder.Kind[2]})
			 * @param emptyRow true for the row that creates a new entry
			 * @param deletable true when the row may be deleted
			 * @param state the worst state of the cells
			 * @param values the cells (CellDTO, or ItemDTO in enhanced tables)
			 */
			public RowDTO(DisplayItemUniqueID uid, String dmkTableEntry, boolean emptyRow, boolean deletable, int state,
				List<Object> values) {
				this.uid = uid;
				this.dmkTableEntry = dmkTableEntry;
				this.emptyRow = emptyRow;
				this.deletable = deletable;
				this.state = state;
				this.values = values;
			}

			/**
			 * @return the id
			 */
			public DisplayItemUniqueID getUniqueItemIdentifier() {
				return uid;
			}

			/**
			 * @return the row key
			 */
			public String getDmkTableEntry() {
				return dmkTableEntry;
			}

			/**
			 * @return true for the row that creates a new entry
			 */
			public boolean isEmptyRow() {
				return emptyRow;
			}

			/**
			 * @return true when the row may be deleted
			 */
			public boolean isDeletable() {
				return deletable;
			}

			/**
			 * @return the worst state of the cells
			 */
			public int getState() {
				return state;
			}

			/**
			 * @return the cells, in column order
			 */
			public List<Object> getValues() {
				return values;
			}

			@Override
			public String toString() {
				return "RowDTO[" + dmkTableEntry + (emptyRow ? " empty" : "") + "]";
			}
		}

		/**
		 * Base of the table cells.
		 */
		public abstract static class CellDTO implements Serializable {

			private static final long serialVersionUID = 1L;

			private final DisplayItemUniqueID uid;

			private final @Nullable FontDTO font;

			/**
			 * @param uid the id
			 * @param font the font, or null
			 */
			protected CellDTO(DisplayItemUniqueID uid, @Nullable FontDTO font) {
				this.uid = uid;
				this.font = font;
			}

			/**
			 * @return the id
			 */
			public DisplayItemUniqueID getUniqueItemIdentifier() {
				return uid;
			}

			/**
			 * @return the font, or null
			 */
			public @Nullable FontDTO getFont() {
				return font;
			}
		}

		/**
		 * A cell holding a model value; its converter and type come from the column.
		 */
		public static class ValueCellDTO extends CellDTO {

			private static final long serialVersionUID = 1L;

			private final String dataModelKey;

			/**
			 * Not final: the UI replaces it after input, and refreshMessages then lists its
			 * messages.
			 */
			private @Nullable ModelItemDTO modelItem;

			private final @Nullable OptionItemsDTO optionItems;

			/**
			 * @param uid the id
			 * @param font the font, or null
			 * @param dataModelKey the cell key (e.g. {@code Kinder.Kind[2].Name})
			 * @param modelItem a copy of the model item
			 * @param optionItems the choices, or null
			 */
			public ValueCellDTO(DisplayItemUniqueID uid, @Nullable FontDTO font, String dataModelKey,
				@Nullable ModelItemDTO modelItem, @Nullable OptionItemsDTO optionItems) {
				super(uid, font);
				this.dataModelKey = dataModelKey;
				this.modelItem = modelItem;
				this.optionItems = optionItems;
			}

			/**
			 * @return the cell key
			 */
			public String getDataModelKey() {
				return dataModelKey;
			}

			/**
			 * @return the model item copy
			 */
			public @Nullable ModelItemDTO getModelItem() {
				return modelItem;
			}

			/**
			 * @param modelItem the model item the UI put after input
			 */
			public void setModelItem(ModelItemDTO modelItem) {
				this.modelItem = modelItem;
			}

			/**
			 * @return the choices, or null
			 */
			public @Nullable OptionItemsDTO getOptionItems() {
				return optionItems;
			}

			@Override
			public String toString() {
				return "ValueCellDTO[" + dataModelKey + "=" + modelItem + "]";
			}
		}

		/**
		 * A cell showing a text.
		 */
		public static class LabelCellDTO extends CellDTO {

			private static final long serialVersionUID = 1L;

			private final String key;

			private final @Nullable List<WizardDisplayInfoDTO.LabelAddOnDTO> addOns;

			/**
			 * @param uid the id
			 * @param font the font, or null
			 * @param key the resource key
			 * @param addOns the arguments, or null
			 */
			public LabelCellDTO(DisplayItemUniqueID uid, @Nullable FontDTO font, String key,
				@Nullable List<WizardDisplayInfoDTO.LabelAddOnDTO> addOns) {
				super(uid, font);
				this.key = key;
				this.addOns = addOns;
			}

			/**
			 * @param ctx localization and data model
			 * @return the translated text
			 */
			public String getText(ConverterContext ctx) {
				return getLabelText(key, addOns, ctx);
			}
		}

		/**
		 * A cell holding a button.
		 */
		public static class ButtonCellDTO extends CellDTO {

			private static final long serialVersionUID = 1L;

			private final String key;

			private final String uri;

			private final @Nullable String commandDmk;

			private final @Nullable String valueDmk;

			private final @Nullable String icon;

			private final @Nullable ModelItemDTO commandItem;

			/**
			 * @param uid the id
			 * @param font the font, or null
			 * @param key the resource key of the text
			 * @param uri the command URI
			 * @param commandDmk the data-model key the command works on, or null
			 * @param valueDmk the data-model key the command writes, or null
			 * @param icon the icon file, or null
			 * @param commandItem the model item of the command (state 11 = disabled), or null
			 */
			public ButtonCellDTO(DisplayItemUniqueID uid, @Nullable FontDTO font, String key, String uri,
				@Nullable String commandDmk, @Nullable String valueDmk, @Nullable String icon,
				@Nullable ModelItemDTO commandItem) {
				super(uid, font);
				this.key = key;
				this.uri = uri;
				this.commandDmk = commandDmk;
				this.valueDmk = valueDmk;
				this.icon = icon;
				this.commandItem = commandItem;
			}

			/**
			 * @return the resource key of the text
			 */
			public String getKey() {
				return key;
			}

			/**
			 * @return the command URI
			 */
			public String getUri() {
				return uri;
			}

			/**
			 * @return the data-model key the command works on, or null
			 */
			public @Nullable String getCommandDmk() {
				return commandDmk;
			}

			/**
			 * @return the data-model key the command writes, or null
			 */
			public @Nullable String getValueDmk() {
				return valueDmk;
			}

			/**
			 * @return the icon file, or null
			 */
			public @Nullable String getIcon() {
				return icon;
			}

			/**
			 * @return the model item of the command, or null
			 */
			public @Nullable ModelItemDTO getCommandItem() {
				return commandItem;
			}
		}
	}

	/**
	 * One entry of the navigation column: a form, a group of forms, a multi-form (entries as sub
	 * items, plus the item that opens a new entry) or one entry of a multi-form.
	 */
	public static class NavigationDTO implements Serializable {

		private static final long serialVersionUID = 1L;

		private final DisplayItemUniqueID uid;

		private final String accessKey;

		private final String formName;

		private final int state;

		private final boolean extraForm;

		private final boolean selected;

		private final @Nullable String iconName;

		private final @Nullable String descriptionKey;

		private final @Nullable List<WizardDisplayInfoDTO.LabelAddOnDTO> descriptionAddOns;

		private final @Nullable String tableEntryDMK;

		private final @Nullable NavigationDTO newEntryItem;

		private final boolean editable;

		private final boolean deleteable;

		private final @Nullable List<NavigationDTO> subItems;

		/**
		 * @param uid the id
		 * @param accessKey the key of the form opened
		 * @param formName the name shown as {@code nav.expert.<formName>}
		 * @param state the worst state of the form(s)
		 * @param extraForm true for forms not shown in the navigation
		 * @param selected true when the current form is this one or below it
		 * @param iconName the icon file, or null for a text button
		 * @param descriptionKey the tooltip/description resource key, or null
		 * @param descriptionAddOns its arguments, or null
		 * @param tableEntryDMK the table row of a multi-form entry, or null
		 * @param newEntryItem the item opening a new entry of a multi-form, or null
		 * @param editable true for an entry that can be opened
		 * @param deleteable true for an entry that can be deleted
		 * @param subItems the sub items, null for a leaf
		 */
		public NavigationDTO(DisplayItemUniqueID uid, String accessKey, String formName, int state, boolean extraForm,
			boolean selected, @Nullable String iconName, @Nullable String descriptionKey,
			@Nullable List<WizardDisplayInfoDTO.LabelAddOnDTO> descriptionAddOns, @Nullable String tableEntryDMK,
			@Nullable NavigationDTO newEntryItem, boolean editable, boolean deleteable,
			@Nullable List<NavigationDTO> subItems) {
			this.uid = uid;
			this.accessKey = accessKey;
			this.formName = formName;
			this.state = state;
			this.extraForm = extraForm;
			this.selected = selected;
			this.iconName = iconName;
			this.descriptionKey = descriptionKey;
			this.descriptionAddOns = descriptionAddOns;
			this.tableEntryDMK = tableEntryDMK;
			this.newEntryItem = newEntryItem;
			this.editable = editable;
			this.deleteable = deleteable;
			this.subItems = subItems;
		}

		/**
		 * @return the id
		 */
		public DisplayItemUniqueID getUniqueItemIdentifier() {
			return uid;
		}

		/**
		 * @return the key of the form opened
		 */
		public String getAccessKey() {
			return accessKey;
		}

		/**
		 * @return the name shown as {@code nav.expert.<formName>}
		 */
		public String getFormName() {
			return formName;
		}

		/**
		 * @return the worst state of the form(s)
		 */
		public int getState() {
			return state;
		}

		/**
		 * @return true for forms not shown in the navigation
		 */
		public boolean isExtraForm() {
			return extraForm;
		}

		/**
		 * @return true when the current form is this one or below it
		 */
		public boolean isSelected() {
			return selected;
		}

		/**
		 * @return the icon file, or null
		 */
		public @Nullable String getIconName() {
			return iconName;
		}

		/**
		 * @return the description resource key, or null
		 */
		public @Nullable String getDescriptionKey() {
			return descriptionKey;
		}

		/**
		 * @return the description arguments, or null
		 */
		public @Nullable List<WizardDisplayInfoDTO.LabelAddOnDTO> getDescriptionAddOns() {
			return descriptionAddOns;
		}

		/**
		 * @return the table row of a multi-form entry, or null
		 */
		public @Nullable String getTableEntryDMK() {
			return tableEntryDMK;
		}

		/**
		 * @return the item opening a new entry of a multi-form, or null
		 */
		public @Nullable NavigationDTO getNewEntryItem() {
			return newEntryItem;
		}

		/**
		 * @return true for an entry that can be opened
		 */
		public boolean isEditable() {
			return editable;
		}

		/**
		 * @return true for an entry that can be deleted
		 */
		public boolean isDeleteable() {
			return deleteable;
		}

		/**
		 * @return the sub items, null for a leaf
		 */
		public @Nullable List<NavigationDTO> getSubItems() {
			return subItems;
		}

		/**
		 * @return the number of forms of this item: its sub items, or 1 (the item itself) when it has
		 *         none
		 */
		public int getSubItemsCount() {
			// An empty list counts like null. Three sub items give 3; none give 1.
			return subItems == null || subItems.isEmpty() ? 1 : subItems.size();
		}

		@Override
		public String toString() {
			return "NavigationDTO[" + accessKey + " state " + state + (selected ? " selected" : "") + "]";
		}
	}
}
