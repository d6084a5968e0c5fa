/*
 * Loads the shipped print catalogue for a hand-built data model, prints its German form templates
 * to PDF and reads the text back with PDFBox. A Weld container, started once for the class,
 * provides ShippedTexts, which serves the shipped German properties for any locale. The test
 * prints the first entry alone with the copy watermark and checks names, children, year, the copy
 * mark and the number of X marks. It then prints all entries without the watermark and expects two
 * pages, since the third entry is not enabled.
 */
package ch.fendenix.tax.common.presentation.common.print;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.fendenix.lib.pdfforms.pagenumbering.NOPPageNumberingAlgo;
import ch.fendenix.tax.common.engine.DataResourceBase;
import ch.fendenix.tax.common.presentation.common.print.pdf.printer.pdfform.PdfPrinterInput;
import ch.fendenix.tax.common.presentation.common.print.pdf.printer.pdfform.resolvers.CheckboxResolver;
import ch.fendenix.tax.common.presentation.common.print.pdf.printer.pdfform.resolvers.DataModelResolver;
import ch.fendenix.tax.common.presentation.common.print.pdf.printer.pdfform.resolvers.IgnoreResolver;
import ch.fendenix.tax.common.presentation.common.print.pdf.printer.pdfform.resolvers.LabelResolver;
import ch.fendenix.tax.common.presentation.common.print.pdf.printer.pdfform.resolvers.NestedTableResolver;
import ch.fendenix.tax.common.presentation.common.print.pdf.printer.pdfform.resolvers.Resolver;
import ch.fendenix.tax.common.presentation.common.print.pdf.printer.pdfform.resolvers.SelectListCheckboxResolver;
import ch.fendenix.tax.common.presentation.common.print.pdf.printer.pdfform.resolvers.YearResolver;
import ch.fendenix.tax.common.printing.PrintCatalogue;
import ch.fendenix.tax.common.printing.PrintEntry;
import ch.fendenix.tax.common.transfer.dto.LocalizationHelper;
import ch.fendenix.tax.common.transfer.dto.ModelItemDTO;
import ch.fendenix.tax.common.transfer.dto.ResourceBundleManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.jboss.weld.environment.se.Weld;
import org.jboss.weld.environment.se.WeldContainer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Prints the shipped templates of the print catalogue from a data model.
 */
class PdfFormPrintTest {

	/**
	 * Shared by all tests of the class; created in startCdi and shut down in stopCdi.
	 */
	private static WeldContainer weld;

	@TempDir
	Path out;

	/** The shipped German texts. */
	public static class ShippedTexts extends ResourceBundleManager {
		/**
		 * The locale argument is ignored: every lookup gets the German file, read anew on each
		 * call, and a read failure surfaces as UncheckedIOException.
		 */
		@Override
		protected ResourceBundle getResourceBundle(Locale locale) {
			try (InputStream in = new FileInputStream("config/cd/resources/resources_de.properties")) {
				return new PropertyResourceBundle(in);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
	}

	@BeforeAll
	static void startCdi() {
		// Discovery is off, so ShippedTexts is the only bean class the container is given.
		weld = new Weld().disableDiscovery().addBeanClass(ShippedTexts.class).initialize();
	}

	@AfterAll
	static void stopCdi() {
		weld.shutdown();
	}

	@Test
	void singleFormsAreFilledFromTheModelAndMarkedAsCopyPrintAllIsNot() throws Exception {
		Map<String, ModelItemDTO> dm = new HashMap<>();
		dm.put("Person.Name", new ModelItemDTO("Müller"));
		dm.put("Person.Vorname", new ModelItemDTO("Zoë"));
		dm.put("Person.Zivilstand", new ModelItemDTO("2"));
		dm.put("Person.HatKinder", new ModelItemDTO(Boolean.TRUE));
		dm.put("Kinder.Kind[1].Name", new ModelItemDTO("Anna"));
		// Child indexes 1 and 3 with no 2; the single print must still show both names.
		dm.put("Kinder.Kind[3].Name", new ModelItemDTO("Bernhard"));
		dm.put("Einkommen.Lohn", new ModelItemDTO(new BigDecimal("85000")));
		// Paths asked for by the catalogue are resolved below config/cd/resources and read as
		// ISO-8859-1; the templates come from the German forms folder.
		List<PrintEntry> entries = PrintCatalogue.load(
			new DataResourceBase(path -> reader("config/cd/resources/" + path)), new File("config/cd/forms/de"), dm);
		assertEquals(3, entries.size());
		assertFalse(entries.get(2).isFormularEnabled(), "no Liegenschaften data");

		// Only the first entry, with the copy watermark, and expected on one page.
		String single = print(dm, entries.subList(0, 1), true, 1);
		for (String expected : new String[] { "Personalien", "Müller", "Zoë", "Anna", "Bernhard", "2024" }) {
			assertTrue(single.contains(expected), expected + " in " + single);
		}
		// the diagonal copy mark comes out in pieces
		assertTrue(single.replaceAll("\\s", "").endsWith("Kopie"), single);
		// the married box and the yes box carry the X
		assertEquals(2, single.split("\\bX\\b", -1).length - 1, single);

		// the entry without data is left out
		String all = print(dm, entries, false, 2);
		assertTrue(all.contains("85000") && all.contains("Bernhard"), all);
		assertFalse(all.replaceAll("\\s", "").contains("Kopie"), all);
	}

	/**
	 * Builds the printer input with a fixed resolver list, prints the entries with or without the
	 * copy watermark into the temp folder, checks the page count and returns the whole text of the
	 * PDF.
	 */
	private String print(Map<String, ModelItemDTO> dm, List<PrintEntry> entries, boolean copy, int pages)
		throws Exception {
		LocalizationHelper lh = LocalizationHelper.newInstance(Locale.GERMAN);
		// The select list resolver gets the name select-zivilstand and the texts X and empty; the
		// X count in the single print depends on these.
		PdfPrinterInput input = new PdfPrinterInput(dm, Collections.emptyMap(), Collections.emptyList(), lh,
			new NOPPageNumberingAlgo(), Arrays.asList(new Resolver[] { new LabelResolver(), new YearResolver(),
				new CheckboxResolver.CheckboxTrueResolver(), new CheckboxResolver.CheckboxFalseResolver(),
				new SelectListCheckboxResolver("select-zivilstand", "X", ""), new IgnoreResolver("pagenum"),
				new NestedTableResolver(), new DataModelResolver(DataModelResolver.Localization.LOCALIZED_TEXT) }),
			new FormRendererConfiguration());
		// The configuration inside the input keeps its defaults; the watermark is set only on the
		// one passed to printMixed.
		File pdf = PrintUtil.printMixed(null, input, entries, null, lh,
			new FormRendererConfiguration().withCopyWatermark(copy), out.toFile());
		try (PDDocument doc = Loader.loadPDF(pdf)) {
			assertEquals(pages, doc.getNumberOfPages());
			return new PDFTextStripper().getText(doc);
		}
	}

	/**
	 * Wraps the checked IOException so the method can be called from the lambda given to
	 * DataResourceBase; the path becomes the exception message.
	 */
	private static FileReader reader(String path) {
		try {
			return new FileReader(path, StandardCharsets.ISO_8859_1);
		} catch (IOException e) {
			throw new IllegalArgumentException(path, e);
		}
	}
}
