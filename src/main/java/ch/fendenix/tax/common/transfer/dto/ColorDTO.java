package ch.fendenix.tax.common.transfer.dto;

/**
 * An RGB colour of a display item.
 */
public class ColorDTO {

	private final int red;
	private final int green;
	private final int blue;

	/**
	 * @param red 0-255
	 * @param green 0-255
	 * @param blue 0-255
	 */
	public ColorDTO(int red, int green, int blue) {
		// The ranges are not checked here; any int is stored and printed as given.
		this.red = red;
		this.green = green;
		this.blue = blue;
	}

	/**
	 * @return the red part, 0-255
	 */
	public int getRed() {
		return red;
	}

	/**
	 * @return the green part, 0-255
	 */
	public int getGreen() {
		return green;
	}

	/**
	 * @return the blue part, 0-255
	 */
	public int getBlue() {
		return blue;
	}

	/**
	 * @return {@code rgb(r,g,b)}
	 */
	@Override
	public String toString() {
		// The chars are appended as text because a String comes first, e.g. rgb(255,0,0).
		return "rgb(" + red + ',' + green + ',' + blue + ')';
	}
}
