package ch.fendenix.tax.common.transfer.util;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The named colours of the UI. A colour's name (the constant's name in lower case without {@code COLOR_}, e.g.
 * {@code grey_light}) is its colour registry key and may be used as a colour in the display model and in the
 * configuration ({@code color.missing_value}).
 */
public final class ColorConstants {

	/**
	 * Must stay declared above the constants. Static fields are initialized in textual order, so
	 * otherwise add would find this map null and class initialization would fail. The
	 * LinkedHashMap keeps the colours in declaration order.
	 */
	private static final Map<String, RgbColor> COLORS = new LinkedHashMap<>();

	/** Colour {@code red}. */
	public static final RgbColor COLOR_RED = add("red", 255, 110, 110);
	/** Colour {@code yellow}. */
	public static final RgbColor COLOR_YELLOW = add("yellow", 255, 240, 120);
	/** Colour {@code white}. */
	public static final RgbColor COLOR_WHITE = add("white", 255, 255, 255);
	/** Colour {@code black}. */
	public static final RgbColor COLOR_BLACK = add("black", 0, 0, 0);
	/** Colour {@code grey}. */
	public static final RgbColor COLOR_GREY = add("grey", 192, 192, 192);
	/** Colour {@code grey_light}. */
	public static final RgbColor COLOR_GREY_LIGHT = add("grey_light", 235, 235, 235);
	/** Colour {@code grey_dark}. */
	public static final RgbColor COLOR_GREY_DARK = add("grey_dark", 128, 128, 128);
	/** Colour {@code green}. */
	public static final RgbColor COLOR_GREEN = add("green", 150, 220, 150);
	/** Colour {@code blue}. */
	public static final RgbColor COLOR_BLUE = add("blue", 0, 0, 200);
	/** Colour {@code blue_light}. */
	public static final RgbColor COLOR_BLUE_LIGHT = add("blue_light", 230, 240, 255);
	/** Colour {@code input_focus}. */
	public static final RgbColor COLOR_INPUT_FOCUS = add("input_focus", 255, 255, 210);
	/** Colour {@code orange}. */
	public static final RgbColor COLOR_ORANGE = add("orange", 255, 190, 100);
	/** Colour {@code form_header_foreground}. */
	public static final RgbColor COLOR_FORM_HEADER_FOREGROUND = add("form_header_foreground", 255, 255, 255);
	/** Colour {@code form_header_background}. */
	public static final RgbColor COLOR_FORM_HEADER_BACKGROUND = add("form_header_background", 60, 90, 140);
	/** Colour {@code section_header_foreground}. */
	public static final RgbColor COLOR_SECTION_HEADER_FOREGROUND = add("section_header_foreground", 255, 255, 255);
	/** Colour {@code section_header_background}. */
	public static final RgbColor COLOR_SECTION_HEADER_BACKGROUND = add("section_header_background", 100, 130, 175);
	/** Colour {@code section_header_background_transparent}. */
	public static final RgbColor COLOR_SECTION_HEADER_BACKGROUND_TRANSPARENT = add("section_header_background_transparent", 200, 205, 215);
	/** Colour {@code section_headers_foreground}. */
	public static final RgbColor COLOR_SECTION_HEADERS_FOREGROUND = add("section_headers_foreground", 0, 0, 0);
	/** Colour {@code section_headers_foreground_transparent}. */
	public static final RgbColor COLOR_SECTION_HEADERS_FOREGROUND_TRANSPARENT = add("section_headers_foreground_transparent", 150, 150, 150);
	/** Colour {@code section_headers_background}. */
	public static final RgbColor COLOR_SECTION_HEADERS_BACKGROUND = add("section_headers_background", 220, 228, 240);
	/** Colour {@code section_label_foreground}. */
	public static final RgbColor COLOR_SECTION_LABEL_FOREGROUND = add("section_label_foreground", 0, 0, 0);
	/** Colour {@code section_label_background}. */
	public static final RgbColor COLOR_SECTION_LABEL_BACKGROUND = add("section_label_background", 255, 255, 255);
	/** Colour {@code section_input_foreground}. */
	public static final RgbColor COLOR_SECTION_INPUT_FOREGROUND = add("section_input_foreground", 0, 0, 0);
	/** Colour {@code section_input_background}. */
	public static final RgbColor COLOR_SECTION_INPUT_BACKGROUND = add("section_input_background", 255, 255, 255);
	/** Colour {@code section_input_foreground_transparent}. */
	public static final RgbColor COLOR_SECTION_INPUT_FOREGROUND_TRANSPARENT = add("section_input_foreground_transparent", 150, 150, 150);
	/** Colour {@code section_input_background_transparent}. */
	public static final RgbColor COLOR_SECTION_INPUT_BACKGROUND_TRANSPARENT = add("section_input_background_transparent", 240, 240, 240);
	/** Colour {@code section_input_foreground_readonly}. */
	public static final RgbColor COLOR_SECTION_INPUT_FOREGROUND_READONLY = add("section_input_foreground_readonly", 0, 0, 0);
	/** Colour {@code section_input_background_readonly}. */
	public static final RgbColor COLOR_SECTION_INPUT_BACKGROUND_READONLY = add("section_input_background_readonly", 235, 235, 235);
	/** Colour {@code table_header_foreground}. */
	public static final RgbColor COLOR_TABLE_HEADER_FOREGROUND = add("table_header_foreground", 255, 255, 255);
	/** Colour {@code table_header_background}. */
	public static final RgbColor COLOR_TABLE_HEADER_BACKGROUND = add("table_header_background", 100, 130, 175);
	/** Colour {@code table_header_foreground_transparent}. */
	public static final RgbColor COLOR_TABLE_HEADER_FOREGROUND_TRANSPARENT = add("table_header_foreground_transparent", 150, 150, 150);
	/** Colour {@code table_header_background_transparent}. */
	public static final RgbColor COLOR_TABLE_HEADER_BACKGROUND_TRANSPARENT = add("table_header_background_transparent", 200, 205, 215);
	/** Colour {@code table_headers_foreground}. */
	public static final RgbColor COLOR_TABLE_HEADERS_FOREGROUND = add("table_headers_foreground", 0, 0, 0);
	/** Colour {@code table_headers_background}. */
	public static final RgbColor COLOR_TABLE_HEADERS_BACKGROUND = add("table_headers_background", 220, 228, 240);
	/** Colour {@code table_cell_foreground}. */
	public static final RgbColor COLOR_TABLE_CELL_FOREGROUND = add("table_cell_foreground", 0, 0, 0);
	/** Colour {@code table_cell_background}. */
	public static final RgbColor COLOR_TABLE_CELL_BACKGROUND = add("table_cell_background", 255, 255, 255);
	/** Colour {@code table_cell_foreground_transparent}. */
	public static final RgbColor COLOR_TABLE_CELL_FOREGROUND_TRANSPARENT = add("table_cell_foreground_transparent", 150, 150, 150);
	/** Colour {@code table_cell_background_transparent}. */
	public static final RgbColor COLOR_TABLE_CELL_BACKGROUND_TRANSPARENT = add("table_cell_background_transparent", 240, 240, 240);
	/** Colour {@code table_cell_foreground_readonly}. */
	public static final RgbColor COLOR_TABLE_CELL_FOREGROUND_READONLY = add("table_cell_foreground_readonly", 0, 0, 0);
	/** Colour {@code table_cell_background_readonly}. */
	public static final RgbColor COLOR_TABLE_CELL_BACKGROUND_READONLY = add("table_cell_background_readonly", 235, 235, 235);

	/**
	 * Holds constants only; no instances are made.
	 */
	private ColorConstants() {
	}

	/**
	 * The name is the registry key; by the class rule it is the constant's name in lower case
	 * without COLOR_. Equal RGB values under different names, such as white and
	 * form_header_foreground, stay separate entries.
	 */
	private static RgbColor add(String name, int red, int green, int blue) {
		RgbColor color = new RgbColor(name, red, green, blue);
		// A repeated name replaces the earlier map entry at its first position, while the earlier
		// constant keeps its own object.
		COLORS.put(name, color);
		return color;
	}

	/**
	 * @return every colour by its name (unmodifiable)
	 */
	public static Map<String, RgbColor> getColors() {
		// A read-only view of the map, not a copy, with a new wrapper on each call. Entries are
		// added only while the class is initialized.
		return Collections.unmodifiableMap(COLORS);
	}
}
