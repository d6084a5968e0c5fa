package ch.fendenix.tax.common.engine;

import java.io.Serializable;

/**
 * A file attached to a data-model key: its name and content.
 */
public class FileData implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String fileName;
	private final byte[] content;

	/**
	 * @param fileName the file's name
	 * @param content the file's bytes
	 */
	public FileData(String fileName, byte[] content) {
		this.fileName = fileName;
		this.content = content.clone();
	}

	/**
	 * @return the file's name
	 */
	public String getFileName() {
		return fileName;
	}

	/**
	 * @return a copy of the file's bytes
	 */
	public byte[] getContent() {
		return content.clone();
	}
}
