package ch.fendenix.tax.common.transfer.dto;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A font of a display item. {@link #toString()} encodes every field and serves as the font registry key.
 */
public class FontDTO {

	/**
	 * All fields are final, so the registry key built by toString stays the same once a font is
	 * registered.
	 */
	private final @Nullable String name;
	private final float size;
	private final int style;
	private final @Nullable ColorDTO color;
	private final float charSpace;

	/**
	 * @param name the font name, null for the default font
	 * @param size the size in points
	 * @param style SWT style bits (bold = 1, italic = 2)
	 * @param color the text colour, may be null
	 * @param charSpace extra space between characters
	 */
	public FontDTO(@Nullable String name, float size, int style, @Nullable ColorDTO color, float charSpace) {
		this.name = name;
		this.size = size;
		this.style = style;
		this.color = color;
		this.charSpace = charSpace;
	}

	/**
	 * @return the font name, null for the default font
	 */
	public @Nullable String getName() {
		return name;
	}

	/**
	 * @return the size in points
	 */
	public float getSize() {
		return size;
	}

	/**
	 * @return SWT style bits (bold = 1, italic = 2)
	 */
	public int getStyle() {
		return style;
	}

	/**
	 * @return the text colour, may be null
	 */
	public @Nullable ColorDTO getColor() {
		return color;
	}

	/**
	 * @return extra space between characters
	 */
	public float getCharSpace() {
		return charSpace;
	}

	/**
	 * @return all fields, e.g. {@code font(Arial,9.0,1,rgb(0,0,0),0.0)}
	 */
	@Override
	public String toString() {
		// Every field must appear here: one left out would let two different fonts share a
		// registry key. A null name or colour is written as "null" and still gives a distinct key.
		return "font(" + name + ',' + size + ',' + style + ',' + color + ',' + charSpace + ')';
	}
}
