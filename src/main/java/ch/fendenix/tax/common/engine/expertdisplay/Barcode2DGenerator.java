package ch.fendenix.tax.common.engine.expertdisplay;

/**
 * Turns the text of a 2D barcode into an image. The engine collects the barcode lines of the
 * declaration and hands their text to the generator given by the session's caller.
 */
public interface Barcode2DGenerator {

	/**
	 * Encodes the given text as a 2D barcode.
	 *
	 * @param data the text to encode
	 * @return the barcode image (e.g. PNG bytes)
	 */
	byte[] generate(String data);
}
