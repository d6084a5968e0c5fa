/*
 * Checks translation through a ResourceBundleManager whose bundle lookup is replaced by a fixed
 * in-memory bundle, so the results depend only on the two keys defined here. A missing key comes
 * back wrapped in braces, and arguments fill numbered placeholders.
 */
package ch.fendenix.tax.common.transfer.dto;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ListResourceBundle;
import java.util.Locale;
import java.util.ResourceBundle;

import org.junit.jupiter.api.Test;

class ResourceBundleManagerTest {

	/**
	 * The overridden lookup ignores the locale, so German and French calls read the same two
	 * texts.
	 */
	private final ResourceBundleManager manager = new ResourceBundleManager() {
		@Override
		protected ResourceBundle getResourceBundle(Locale locale) {
			return new ListResourceBundle() {
				@Override
				protected Object[][] getContents() {
					return new Object[][] { { "error.maxlength", "Höchstens {0} Zeichen für {1}." },
						{ "label.plain", "l'impôt" } };
				}
			};
		}
	};

	@Test
	void missingKeyGivesKeyInBraces() {
		assertEquals("{no.such.key}", manager.translate("no.such.key", Locale.GERMAN));
		assertEquals("{no.such.key}", manager.translate("no.such.key", Locale.GERMAN, "x"));
	}

	@Test
	void argumentsFillPlaceholdersAndTextsWithoutPlaceholdersStayAsTheyAre() {
		assertEquals("Höchstens 60 Zeichen für Name.", manager.translate("error.maxlength", Locale.GERMAN, 60, "Name"));
		// The cast passes null as one argument rather than as a null array; the apostrophe must
		// survive whether or not arguments are given.
		assertEquals("l'impôt", manager.translate("label.plain", Locale.FRENCH, (Object) null));
		assertEquals("l'impôt", manager.translate("label.plain", Locale.FRENCH));
	}
}
