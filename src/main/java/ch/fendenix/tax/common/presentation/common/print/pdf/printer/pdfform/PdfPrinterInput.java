package ch.fendenix.tax.common.presentation.common.print.pdf.printer.pdfform;

import ch.fendenix.lib.pdfforms.pagenumbering.PageNumberingAlgo;
import ch.fendenix.tax.common.engine.LogicModelItem;
import ch.fendenix.tax.common.presentation.common.print.FormRendererConfiguration;
import ch.fendenix.tax.common.presentation.common.print.pdf.printer.pdfform.resolvers.Resolver;
import ch.fendenix.tax.common.transfer.dto.LocalizationHelper;
import ch.fendenix.tax.common.transfer.dto.ModelItemDTO;

import java.util.List;
import java.util.Map;

/**
 * Everything {@link DvbTaxPdfFormPrinter} needs to fill forms: the data and logic model, the
 * forms, the translations, the page numbering, the resolver chain (first accepting resolver
 * wins) and the renderer configuration.
 */
public class PdfPrinterInput {

	private final Map<String, ModelItemDTO> dataModel;
	private final Map<String, LogicModelItem> logicModel;
	private final List<PdfForm> forms;
	private final LocalizationHelper localizationHelper;
	private final PageNumberingAlgo pageNumberingAlgo;
	private final List<Resolver> resolvers;
	private final FormRendererConfiguration rendererConfiguration;

	/**
	 * @param dataModel the data model
	 * @param logicModel the logic model items by key
	 * @param forms the forms to fill, in print order
	 * @param localizationHelper translates labels, options and the copy mark
	 * @param pageNumberingAlgo numbers the pages
	 * @param resolvers the resolver chain
	 * @param rendererConfiguration the renderer configuration (copy mark)
	 */
	public PdfPrinterInput(Map<String, ModelItemDTO> dataModel, Map<String, LogicModelItem> logicModel,
			List<PdfForm> forms, LocalizationHelper localizationHelper, PageNumberingAlgo pageNumberingAlgo,
			List<Resolver> resolvers, FormRendererConfiguration rendererConfiguration) {
		// The given references are kept, not copied, so later changes to the caller's maps and
		// lists show up in the print.
		this.dataModel = dataModel;
		this.logicModel = logicModel;
		// Within one document, pages come in the order of this list; across documents, DokumentId
		// order decides.
		this.forms = forms;
		this.localizationHelper = localizationHelper;
		this.pageNumberingAlgo = pageNumberingAlgo;
		// The order of this list is the order in which resolvers are tried, so a catch-all
		// resolver has to come last.
		this.resolvers = resolvers;
		this.rendererConfiguration = rendererConfiguration;
	}

	/**
	 * @return the data model
	 */
	public Map<String, ModelItemDTO> getDataModel() {
		return dataModel;
	}

	/**
	 * @return the logic model items by key
	 */
	public Map<String, LogicModelItem> getLogicModel() {
		return logicModel;
	}

	/**
	 * @return the forms to fill, in print order
	 */
	public List<PdfForm> getForms() {
		return forms;
	}

	/**
	 * @return the translations
	 */
	public LocalizationHelper getLocalizationHelper() {
		return localizationHelper;
	}

	/**
	 * @return the page numbering
	 */
	public PageNumberingAlgo getPageNumberingAlgo() {
		return pageNumberingAlgo;
	}

	/**
	 * @return the resolver chain
	 */
	public List<Resolver> getResolvers() {
		return resolvers;
	}

	/**
	 * @return the renderer configuration
	 */
	public FormRendererConfiguration getRendererConfiguration() {
		return rendererConfiguration;
	}
}
