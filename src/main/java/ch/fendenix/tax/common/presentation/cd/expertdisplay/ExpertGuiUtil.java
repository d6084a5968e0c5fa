package ch.fendenix.tax.common.presentation.cd.expertdisplay;

import ch.fendenix.tax.common.presentation.cd.util.GuiUtil;
import ch.fendenix.tax.common.transfer.dto.ColorDTO;
import ch.fendenix.tax.common.transfer.dto.FontDTO;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.eclipse.jface.resource.ColorRegistry;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.RGB;

/**
 * Colours and fonts of the expert forms, kept in the registries of {@link GuiUtil}.
 */
public final class ExpertGuiUtil {

	private ExpertGuiUtil() {
		// static only
	}

	/**
	 * @param color the colour
	 * @return the registered colour
	 */
	public static Color getColor(ColorDTO color) {
		ColorRegistry registry = GuiUtil.getColorRegistry();
		// For example, the key is "rgb(255,0,0)". Each distinct colour is registered once and then
		// owned by the registry.
		String key = "rgb(" + color.getRed() + "," + color.getGreen() + "," + color.getBlue() + ")";
		if (!registry.hasValueFor(key)) {
			registry.put(key, new RGB(color.getRed(), color.getGreen(), color.getBlue()));
		}
		return registry.get(key);
	}

	/**
	 * @param font the font of the form, null for the normal font
	 * @param zoom zoom of the form
	 * @return the font with its size scaled by the zoom
	 */
	public static Font getFont(@Nullable FontDTO font, float zoom) {
		if (font == null) {
			// With no font, the zoom is not applied.
			return GuiUtil.getFontRegistry().get("font.normal");
		}
		// the registry must exist before toFont registers into it
		GuiUtil.getFontRegistry();
		// Only the size is scaled: size 10 at zoom 1.5 gives 15. Name, style, colour and char
		// space are copied as they are.
		return GuiUtil.toFont(new FontDTO(font.getName(), font.getSize() * zoom, font.getStyle(), font.getColor(),
			font.getCharSpace()));
	}
}
