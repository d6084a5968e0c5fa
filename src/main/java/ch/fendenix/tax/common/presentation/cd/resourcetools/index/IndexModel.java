/*
 * Runs full-text searches over the help files of the current language, using a Lucene index kept
 * in an "index" subfolder of that language's folder, and acts as label and content provider for
 * the ListViewer that shows the hits. search builds the index on first use through indexDocs and
 * getDocument. It then runs the term against the "contents" field, turns each hit's file name into
 * a HelpItem and passes the shared items list to the viewer. The viewer then calls getElements,
 * which drops items that are not .html or .htm files from that same list, and getText, which
 * labels each row with the item's name.
 */
package ch.fendenix.tax.common.presentation.cd.resourcetools.index;

import ch.fendenix.tax.common.presentation.cd.help.model.HelpItem;
import ch.fendenix.tax.common.presentation.cd.resourcetools.IToolCommunicationGui;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.DateField;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.Hits;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Searcher;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ListViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.graphics.Image;

public class IndexModel implements ILabelProvider, IStructuredContentProvider {

	private final IToolCommunicationGui callback;
	private final ListViewer listViewer;
	/**
	 * One list is reused by every search: it is cleared at the start of search and handed to the
	 * viewer as input, so the viewer and this model hold the same object.
	 */
	private ArrayList<HelpItem> items = null;

	/**
	 * Hits are read in blocks of this size, but every block is collected; with 23 hits the blocks
	 * are 0-9, 10-19 and 20-22.
	 */
	private static final int HITS_PER_PAGE = 10;

	public IndexModel(IToolCommunicationGui callBack, ListViewer listViewer) {
		callback = callBack;
		this.listViewer = listViewer;
		items = new ArrayList<>();
	}

	public void search(String searchTerm) throws Exception {
		// The language is appended with no separator, so the help directory value has to end with
		// one itself.
		String basePath = callback.toolGetCurrentMainHelpDirectory() + callback.toolGetCurrentLanguage();
		String line;
		int numTotalHits;

		// alles in items löschen
		items.clear();

		File indexFile = new File(basePath + "\\index");
		if (!indexFile.exists()) {
			// The last argument true makes the writer create a new, empty index.
			IndexWriter writer = new IndexWriter(basePath + "\\index", new StandardAnalyzer(), true);
			// Indexing starts at the language folder, which by now also contains the index folder
			// being written; indexDocs skips it. A failed build is removed so that the next search
			// builds the index again.
			try {
				indexDocs(writer, new File(basePath));
			} catch (Exception e) {
				writer.close();
				FileUtils.deleteDirectory(indexFile);
				throw e;
			}
			writer.close();
		}
		listViewer.getList().deselectAll();

		// Each path through the loop body ends with hasMore false, so the query runs once per
		// search.
		boolean hasMore = true;
		IndexSearcher searcher = new IndexSearcher(basePath + "\\index");
		Searcher baseSearcher = searcher;
		Analyzer analyzer = new StandardAnalyzer();

		while (hasMore) {
			line = searchTerm;

			if (line.length() == -1) {
				break;
			}

			// The same StandardAnalyzer as at indexing time is used, so query terms are split the
			// same way; a malformed term makes parse throw, and the exception leaves search.
			Query query = QueryParser.parse(line, "contents", analyzer);
			Hits hits = baseSearcher.search(query);
			numTotalHits = hits.length();
			if (numTotalHits <= 0) {
				hasMore = false;
			}

			for (int start = 0; start < hits.length(); start += HITS_PER_PAGE) {
				// The last block is clipped to the hit count: with 23 hits, start 20 gives end
				// min(23, 30) = 23.
				int end = Math.min(hits.length(), (start + HITS_PER_PAGE));

				for (int i = start; i < end; i++) {
					Document doc = hits.doc(i);
					String path = doc.get("path");
					if (path != null) {
						HelpItem item = new HelpItem();
						// Only the bare file name is kept, and it also becomes the topic that
						// getElements filters by extension.
						item.setName(new File(path).getName());
						item.setTopic(item.getName());
						items.add(item);
					}
				}
				hasMore = false;

				if (hits.length() > end) {
					line = searchTerm;

					if (line.isEmpty()) {
						break;
					}

				}
			}
		}
		searcher.close();
		// Setting the input makes the viewer call getElements, which filters this list.
		listViewer.setInput(items);
	}

	/**
	 * Recurses through directories and adds every plain file as a document, whatever its type. An
	 * entry named "index", the index folder, is skipped.
	 */
	public void indexDocs(IndexWriter writer, File file) throws Exception {
		if (file.isDirectory()) {
			String[] files = file.list();
			for (String element : files) {
				// Any entry named "index" is skipped at every depth, not only the index folder at
				// the top.
				if (!element.equals("index")) {
					indexDocs(writer, new File(file, element));
				}
			}
		} else {
			writer.addDocument(getDocument(file));
		}
	}

	private Document getDocument(File f) throws FileNotFoundException {
		Document doc = new Document();
		doc.add(Field.Text("path", f.getPath()));
		// The timestamp is stored untokenized in DateField's string encoding.
		doc.add(Field.Keyword("modified", DateField.timeToString(f.lastModified())));
		InputStream inputStream = new BufferedInputStream(new FileInputStream(f));
		// The reader uses the platform default charset and is consumed when the writer adds the
		// document; contents are indexed but not stored, which is why hits are identified only
		// through "path".
		Reader reader = new BufferedReader(new InputStreamReader(inputStream));
		doc.add(Field.Text("contents", reader));
		return doc;
	}

	/*
	 * ***************************************************************************************************************** ILabelProvider
	 * Methods
	 */

	@Override
	public void addListener(ILabelProviderListener listener) {
		// nothing to do here
	}

	@Override
	public void dispose() {
		// nothing to do here
	}

	@Override
	public boolean isLabelProperty(Object element, String property) {
		return false;
	}

	@Override
	public void removeListener(ILabelProviderListener listener) {
		// nothing to do here
	}

	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		// nothing to do here
	}

	/*
	 * ***************************************************************************************************************** IStructuredContentProvider Methods
	 */

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.viewers.IStructuredContentProvider#getElements(java.lang.Object)
	 */
	@Override
	public Object[] getElements(Object inputElement) {
		// The input has to be the List<HelpItem> that search passes to setInput.
		List<HelpItem> list = (List<HelpItem>) inputElement;
		for (int i = 0; i < list.size(); i++) {
			HelpItem currentItem = list.get(i);
			String topic = currentItem.getTopic();
			if (!topic.endsWith(".html") && !topic.endsWith(".htm")) {
				// Removing shifts the next item into slot i, so i is stepped back to check it: for
				// [a.html, b.txt, c.htm], removing b.txt at i=1 puts c.htm at 1, which is checked
				// next.
				list.remove(i);
				i--;
			}
		}
		return list.toArray();
	}

	@Override
	public Image getImage(Object element) {
		return null;
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.viewers.ILabelProvider#getText(java.lang.Object)
	 */
	@Override
	public String getText(Object element) {
		return ((HelpItem) element).getName();
	}

}
