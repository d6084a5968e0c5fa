// Stand-in for the maker's PDF forms library, written from the callers in the product code.
package ch.fendenix.lib.pdfforms.pagenumbering;

import ch.fendenix.lib.pdfforms.Page;

import java.util.List;

/**
 * Writes page numbers into the pages of one print job.
 */
public interface PageNumberingAlgo {

	/**
	 * @param pages the pages of the print job, in print order
	 */
	void applyPageNumbers(List<Page> pages);
}
