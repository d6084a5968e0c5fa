package ch.fendenix.tax.common.transfer.util;

import ch.fendenix.tax.common.transfer.dto.ColorDTO;

/**
 * A named RGB colour; the name is the key of the colour in the UI's colour registry.
 */
public final class RgbColor extends ColorDTO {

	private final String name;

	/**
	 * @param name the registry key of the colour
	 * @param red 0-255
	 * @param green 0-255
	 * @param blue 0-255
	 */
	public RgbColor(String name, int red, int green, int blue) {
		// Channels go to ColorDTO as given; this class clamps nothing and only adds the registry
		// key.
		super(red, green, blue);
		this.name = name;
	}

	/**
	 * @return the registry key of the colour
	 */
	public String getName() {
		return name;
	}
}
