package ch.fendenix.tax.common.presentation.cd.util;

import java.io.File;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Observable;

/**
 * Helper class to track the history of files that have been selected by the user. This is mainly used for file input
 * dialogs where you want to reference recently selected files easily.
 * <p>
 * This implementation also extends the {@link Observable} class. As soon as a {@link File} instance has been added, the
 * {@link Observable#notifyObservers(Object)} method will be called to propagate this information to subscribers.
 */
public class FileHistory extends Observable {

	/**
	 * Newest first, with no duplicates as decided by File.equals.
	 */
	private final LinkedList<File> history = new LinkedList<>();
	private final int maxSize;

	/**
	 * Creates a new instance with the limit set to a maximum amount of file entries.
	 *
	 * @param maxSize
	 *            maximum number of history files
	 */
	public FileHistory(int maxSize) {
		// maxSize is not checked. With 0 or less, every added file is removed again at once, but
		// observers are still notified.
		this.maxSize = maxSize;
	}

	/**
	 * Adds a new history entry to the history.
	 *
	 * @param file
	 *            to add to history
	 */
	public void addEntry(File file) {
		if (file == null) {
			return;
		}
		// remove identical entry first:
		history.remove(file);
		// add child to the beginning of the entries:
		history.addFirst(file);
		// don't track more than maxSize entries:
		if (history.size() > maxSize) {
			// Removing one entry is enough, since each add grows the list by at most one.
			history.removeLast();
		}

		// Observers are also notified when an existing file is only moved to the front.
		setChanged();
		notifyObservers(file);
	}

	/**
	 * @return iterator over all track entries
	 */
	public Iterator<File> entries() {
		// remove() on this iterator throws UnsupportedOperationException. It is a live view, so
		// adding an entry while iterating causes ConcurrentModificationException.
		return Collections.unmodifiableCollection(history).iterator();
	}

	/**
	 * @return first entry if available or <tt>null</tt>, if no file is tracked
	 */
	public File firstEntry() {
		if (!history.isEmpty()) {
			return history.getFirst();
		}
		return null;
	}

	/**
	 * @return the maximum size of the history
	 */
	public int maxSize() {
		return maxSize;
	}

	/**
	 * @return the current size of the history
	 */
	public int currentSize() {
		return history.size();
	}

}
