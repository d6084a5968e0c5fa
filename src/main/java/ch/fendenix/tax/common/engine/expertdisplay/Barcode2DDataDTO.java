package ch.fendenix.tax.common.engine.expertdisplay;

import java.io.Serializable;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Result of a barcode generation: the encoded text and the image the generator made of it.
 */
public class Barcode2DDataDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String data;

	private final byte @Nullable [] image;

	/**
	 * @param data the encoded text
	 * @param image the generated image, null when no generator was given
	 */
	public Barcode2DDataDTO(String data, byte @Nullable [] image) {
		this.data = data;
		this.image = image;
	}
}
