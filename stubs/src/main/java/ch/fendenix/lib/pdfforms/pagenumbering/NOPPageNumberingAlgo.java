// Stand-in for the maker's PDF forms library, written from the callers in the product code.
package ch.fendenix.lib.pdfforms.pagenumbering;

import ch.fendenix.lib.pdfforms.Page;

import java.util.List;

/**
 * Page numbering that numbers nothing: page number fields stay empty.
 */
public class NOPPageNumberingAlgo implements PageNumberingAlgo {

	@Override
	public void applyPageNumbers(List<Page> pages) {
		// no page numbers
	}
}
