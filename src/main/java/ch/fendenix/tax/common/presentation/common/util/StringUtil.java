package ch.fendenix.tax.common.presentation.common.util;

import org.apache.commons.text.StringEscapeUtils;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * String helpers for the display.
 */
public final class StringUtil {

	private StringUtil() {
		// static helpers only
	}

	/**
	 * Turns an HTML snippet into plain text: {@code <br>} becomes a line break, other tags are
	 * dropped and entities are decoded.
	 *
	 * @param html the HTML text, may be null
	 * @return the plain text, null for null
	 */
	public static @Nullable String htmlToText(@Nullable String html) {
		if (html == null) {
			return null;
		}
		// Tags are removed before unescaping, so an encoded &lt;b&gt; survives as the text <b>
		// instead of being dropped as a tag.
		String text = html.replaceAll("(?i)<br\\s*/?>", "\n").replaceAll("<[^>]*>", "");
		return StringEscapeUtils.unescapeHtml4(text);
	}
}
