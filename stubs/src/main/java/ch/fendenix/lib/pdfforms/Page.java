// Stand-in for the maker's PDF forms library, written from the callers in the product code.
package ch.fendenix.lib.pdfforms;

import java.io.File;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * One printed form: an AcroForm template, the values of its fields and an optional watermark
 * (e.g. a copy mark) stamped across it.
 */
public class Page {

	private final File template;
	private final Map<String, String> values = new LinkedHashMap<>();
	private @Nullable String watermark;

	/**
	 * @param template the AcroForm PDF the page is filled from
	 */
	public Page(File template) {
		this.template = template;
	}

	/**
	 * @return the AcroForm PDF the page is filled from
	 */
	public File getTemplate() {
		return template;
	}

	/**
	 * Sets the value of a field; for a check box any non-empty value checks it.
	 *
	 * @param fieldName the fully qualified field name
	 * @param value the text of the field
	 */
	public void setValue(String fieldName, String value) {
		values.put(fieldName, value);
	}

	/**
	 * @return the field values by fully qualified field name, in the order they were set
	 */
	public Map<String, String> getValues() {
		return Collections.unmodifiableMap(values);
	}

	/**
	 * @return the text stamped across the page, null for none
	 */
	public @Nullable String getWatermark() {
		return watermark;
	}

	/**
	 * @param watermark the text stamped across the page, null for none
	 */
	public void setWatermark(@Nullable String watermark) {
		this.watermark = watermark;
	}
}
