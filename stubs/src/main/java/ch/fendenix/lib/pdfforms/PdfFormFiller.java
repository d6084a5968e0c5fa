// Stand-in for the maker's PDF forms library, written from the callers in the product code.
package ch.fendenix.lib.pdfforms;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDPageContentStream.AppendMode;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.state.PDExtendedGraphicsState;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDCheckBox;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDTerminalField;
import org.apache.pdfbox.util.Matrix;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Fills AcroForm templates and merges the filled pages into one PDF.
 */
public class PdfFormFiller {

	private static final float WATERMARK_SIZE = 110f;

	private @Nullable String creator;

	/**
	 * @param creator the program written as creator into the document information, null for none
	 */
	public void setCreator(@Nullable String creator) {
		this.creator = creator;
	}

	/**
	 * @param template an AcroForm PDF
	 * @return the fully qualified names of its fields, empty for a PDF without form
	 * @throws IOException if the template cannot be read
	 */
	public List<String> getFieldNames(File template) throws IOException {
		List<String> names = new ArrayList<>();
		try (PDDocument doc = Loader.loadPDF(template)) {
			PDAcroForm form = doc.getDocumentCatalog().getAcroForm();
			if (form != null) {
				for (PDField field : form.getFieldTree()) {
					if (field instanceof PDTerminalField) {
						names.add(field.getFullyQualifiedName());
					}
				}
			}
		}
		return names;
	}

	/**
	 * Fills each page's template with its values, stamps its watermark and appends its pages to
	 * one document.
	 *
	 * @param pages the pages in print order
	 * @param flatten whether the filled fields become plain page content
	 * @return the PDF, null when there are no pages
	 * @throws IOException if a template cannot be read or the PDF cannot be written
	 */
	public byte @Nullable [] createPDF(List<Page> pages, boolean flatten) throws IOException {
		if (pages.isEmpty()) {
			return null;
		}
		// The filled templates stay open until the result is saved, because imported pages share
		// their streams.
		List<PDDocument> sources = new ArrayList<>();
		try (PDDocument result = new PDDocument()) {
			for (Page page : pages) {
				PDDocument doc = Loader.loadPDF(page.getTemplate());
				sources.add(doc);
				PDAcroForm form = doc.getDocumentCatalog().getAcroForm();
				if (form != null) {
					for (Map.Entry<String, String> value : page.getValues().entrySet()) {
						PDField field = form.getField(value.getKey());
						if (field != null) {
							fill(field, value.getValue());
						}
					}
					if (flatten) {
						form.flatten();
					}
				}
				for (PDPage pdPage : doc.getPages()) {
					if (page.getWatermark() != null) {
						stamp(doc, pdPage, page.getWatermark());
					}
					result.importPage(pdPage);
				}
			}
			if (creator != null) {
				result.getDocumentInformation().setCreator(creator);
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			result.save(out);
			return out.toByteArray();
		} finally {
			for (PDDocument doc : sources) {
				doc.close();
			}
		}
	}

	private static void fill(PDField field, String value) throws IOException {
		if (field instanceof PDCheckBox) {
			if (value.isEmpty()) {
				((PDCheckBox) field).unCheck();
			} else {
				((PDCheckBox) field).check();
			}
			return;
		}
		try {
			field.setValue(value);
		} catch (IllegalArgumentException e) {
			// The standard fonts of the templates know only Latin-1 text.
			field.setValue(value.replaceAll("[\\r\\n\\t]", " ").replaceAll("[^\\x20-\\xFF]", "?"));
		}
	}

	private static void stamp(PDDocument doc, PDPage page, String text) throws IOException {
		PDType1Font font = new PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD);
		PDRectangle box = page.getMediaBox();
		PDExtendedGraphicsState state = new PDExtendedGraphicsState();
		state.setNonStrokingAlphaConstant(0.3f);
		try (PDPageContentStream cs = new PDPageContentStream(doc, page, AppendMode.APPEND, true, true)) {
			cs.setGraphicsStateParameters(state);
			cs.setNonStrokingColor(0.5f, 0.5f, 0.5f);
			cs.beginText();
			cs.setFont(font, WATERMARK_SIZE);
			float width = font.getStringWidth(text) / 1000f * WATERMARK_SIZE;
			// Diagonally across the middle of the page.
			double angle = Math.atan2(box.getHeight(), box.getWidth());
			float x = box.getLowerLeftX() + box.getWidth() / 2f - (float) (Math.cos(angle) * width / 2);
			float y = box.getLowerLeftY() + box.getHeight() / 2f - (float) (Math.sin(angle) * width / 2);
			cs.setTextMatrix(Matrix.getRotateInstance(angle, x, y));
			cs.showText(text);
			cs.endText();
		}
	}
}
