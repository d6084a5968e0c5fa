package ch.fendenix.tax.common.engine.modelloader;

import ch.fendenix.tax.common.presentation.cd.util.EngineXML;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;

/**
 * The merged model XML as written by {@link EngineXML}: read from a gzip (or plain) file with
 * {@link EngineXML#ENCODING}, its lines joined without separator.
 */
public final class MergedModel {

	private final String xml;

	private MergedModel(String xml) {
		this.xml = xml;
	}

	/**
	 * @param path the merged model file, gzip-compressed or plain
	 * @return the model read from it
	 * @throws IOException if the file cannot be read
	 */
	public static MergedModel fromFile(Path path) throws IOException {
		try (InputStream in = new BufferedInputStream(Files.newInputStream(path))) {
			// The mark lets the two probe bytes be read again, so the reader below still sees the
			// whole file from its first byte.
			in.mark(2);
			// 0x1f 0x8b is the gzip magic number; when the first byte differs, the second is never
			// read.
			boolean gzip = in.read() == 0x1f && in.read() == 0x8b;
			in.reset();
			StringBuilder sb = new StringBuilder();
			try (BufferedReader br = new BufferedReader(new InputStreamReader(gzip ? new GZIPInputStream(in) : in,
					EngineXML.ENCODING))) {
				for (String line = br.readLine(); line != null; line = br.readLine()) {
					// Line breaks are dropped, not replaced, so text spanning lines is joined
					// without a space.
					sb.append(line);
				}
			}
			return new MergedModel(sb.toString());
		}
	}

	/**
	 * @return the model XML
	 */
	public String asString() {
		return xml;
	}
}
