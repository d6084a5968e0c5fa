// Stand-in for the maker's update library, written from the callers in the product code.
package ch.fendenix.lib.update;

/**
 * Receives the progress of {@link UpdateManager#update()}.
 */
public interface IProgressListener {

	/**
	 * @param resource the file being downloaded
	 */
	void updateProgress(String resource);

	/**
	 * @param percent overall progress in percent (absolute, 0..100)
	 */
	void updateProgress(int percent);

	/** All files are installed and the version file is written. */
	void updateFinished();

	/** The update was interrupted; nothing was installed. */
	void updateCancelled();
}
