package ch.fendenix.tax.common.transfer.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The options of a choice item, in display order.
 */
public class OptionItemsDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private final List<OptionItemDTO> items;

	/**
	 * @param items the options in display order
	 */
	public OptionItemsDTO(List<OptionItemDTO> items) {
		// Copied, so later changes to the caller's list do not change the options.
		this.items = new ArrayList<>(items);
	}

	/**
	 * The options are the same in every language; their texts are translated where they are shown.
	 *
	 * @param lang the language code, e.g. {@code de}
	 * @return option value to option, in display order (unmodifiable)
	 */
	public Map<Object, OptionItemDTO> getOptionItems(String lang) {
		Map<Object, OptionItemDTO> result = new LinkedHashMap<>();
		for (OptionItemDTO item : items) {
			// LinkedHashMap keeps display order; a later option with an equal value replaces the
			// earlier one's entry but keeps its position, e.g. values A, B, A give A (the second
			// option), B.
			result.put(item.getValue(), item);
		}
		return Collections.unmodifiableMap(result);
	}

	/**
	 * @param locale the locale whose language is used
	 * @return the same as {@link #getOptionItems(String)} for the locale's language
	 */
	public Map<Object, OptionItemDTO> getOptionItemsForLocale(Locale locale) {
		return getOptionItems(locale.getLanguage());
	}
}
