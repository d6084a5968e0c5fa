package ch.fendenix.tax.common.engine;

import ch.fendenix.tax.common.transfer.dto.OptionItemsDTO;
import ch.fendenix.tax.common.transfer.dto.convert.AbstractConverter;

import java.io.Serializable;
import java.math.BigDecimal;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * One item of the logic model: an input or computed value, or a table. Keys are template keys without row indices,
 * e.g. {@code Kinder.Kind.Name} for the cells {@code Kinder.Kind[n].Name}.
 */
public class LogicModelItem implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Type of a table item. */
	static final String TABLE = "table";

	private final String key;
	private final String type;
	/**
	 * The table holding this cell. It is null for top-level items and for the table items
	 * themselves.
	 */
	private final @Nullable String tableKey;
	private final int maxlength;
	private final boolean required;
	/**
	 * A non-null formula is what marks the item as computed.
	 */
	private final @Nullable String calc;
	private final @Nullable String condition;
	private final @Nullable Object defaultValue;
	private final @Nullable BigDecimal min;
	private final @Nullable BigDecimal max;
	private final @Nullable OptionItemsDTO optionItems;
	private final @Nullable AbstractConverter<?> converter;

	/**
	 * Values are taken as given. LogicModelParser checks the types, keys and expressions before it
	 * builds the items.
	 */
	LogicModelItem(String key, String type, @Nullable String tableKey, int maxlength, boolean required,
			@Nullable String calc, @Nullable String condition, @Nullable Object defaultValue, @Nullable BigDecimal min,
			@Nullable BigDecimal max, @Nullable OptionItemsDTO optionItems, @Nullable AbstractConverter<?> converter) {
		this.key = key;
		this.type = type;
		this.tableKey = tableKey;
		this.maxlength = maxlength;
		this.required = required;
		this.calc = calc;
		this.condition = condition;
		this.defaultValue = defaultValue;
		this.min = min;
		this.max = max;
		this.optionItems = optionItems;
		this.converter = converter;
	}

	/**
	 * @return the template key, e.g. {@code Kinder.Kind.Name}
	 */
	public String getKey() {
		return key;
	}

	/**
	 * @return text, number, date, boolean, choice or table
	 */
	public String getType() {
		return type;
	}

	/**
	 * @return true for a table (its rows are {@code key[n]})
	 */
	public boolean isTable() {
		// A table is recognized by its type string alone.
		return TABLE.equals(type);
	}

	/**
	 * @return the maximal input length (100 unless the model says otherwise)
	 */
	public int getMaxlength() {
		return maxlength;
	}

	/**
	 * @return true when an applicable empty value is a missing value (state 3)
	 */
	public boolean isRequired() {
		return required;
	}

	/**
	 * @return true for a computed item (read-only, not importable)
	 */
	public boolean isCalculated() {
		return calc != null;
	}

	/**
	 * @return the applicability condition, null when always applicable
	 */
	public @Nullable String getCondition() {
		return condition;
	}

	/**
	 * @return the options of a choice, else null
	 */
	public @Nullable OptionItemsDTO getOptionItems() {
		return optionItems;
	}

	/**
	 * @return the converter between input text and value; null only for tables
	 */
	public @Nullable AbstractConverter<?> getConverter() {
		return converter;
	}

	/**
	 * @return the default widget: 3 checkbox for booleans, 2 combo for choices, else 0 text
	 */
	public int getItemType() {
		// These codes are the positions in ExpertDisplayBuilder's widget list (text 0, combo 2,
		// checkbox 3). That list also decodes explicit widget attributes, so the two must stay in
		// step.
		switch (type) {
		case "boolean":
			return 3;
		case "choice":
			return 2;
		default:
			return 0;
		}
	}

	/**
	 * @return the key of the table whose cell this is, null outside tables
	 */
	@Nullable String getTableKey() {
		return tableKey;
	}

	/**
	 * @return the formula of a computed item, else null
	 */
	@Nullable String getCalc() {
		return calc;
	}

	/**
	 * @return the value set by initializeDefaultValues, null for none
	 */
	@Nullable Object getDefaultValue() {
		return defaultValue;
	}

	/**
	 * @return the smallest allowed number, null for no limit
	 */
	@Nullable BigDecimal getMin() {
		return min;
	}

	/**
	 * @return the largest allowed number, null for no limit
	 */
	@Nullable BigDecimal getMax() {
		return max;
	}

	@Override
	public String toString() {
		return key + " (" + type + ")";
	}
}
