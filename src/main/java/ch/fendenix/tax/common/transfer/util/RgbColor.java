package ch.fendenix.tax.common.transfer.util;

/**
 * A named RGB colour; the name is the key of the colour in the UI's colour registry.
 */
public final class RgbColor {

	private final String name;
	private final int red;
	private final int green;
	private final int blue;

	/**
	 * @param name the registry key of the colour
	 * @param red 0-255
	 * @param green 0-255
	 * @param blue 0-255
	 */
	public RgbColor(String name, int red, int green, int blue) {
		this.name = name;
		this.red = red;
		this.green = green;
		this.blue = blue;
	}

	/**
	 * @return the registry key of the colour
	 */
	public String getName() {
		return name;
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
}
