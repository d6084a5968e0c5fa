/*
 * Holds the desktop client's shared SWT and JFace resources: color, font and image registries
 * keyed by symbolic names, plus a few layout helpers. Configuration entry font.size is read once
 * at class load into a size basis, which drives both the registry fonts and the zoom factor used
 * to scale pixel sizes. The font registry is only ever rebuilt through setUseLargeFonts, which
 * disposes the current registry and builds a small or large one; getFontRegistry,
 * initializeFontRegistry and setFontSize all reach it. Color and image registries are built once
 * on first access and afterwards only extended through the register methods. All state is static
 * and shared by every caller.
 */
package ch.fendenix.tax.common.presentation.cd.util;

import ch.fendenix.tax.common.presentation.cd.TaxmeConfig;
import ch.fendenix.tax.common.presentation.cd.TaxmeController;
import ch.fendenix.tax.common.presentation.common.util.ImageSource;
import ch.fendenix.tax.common.transfer.dto.FontDTO;
import ch.fendenix.tax.common.transfer.util.ColorConstants;
import ch.fendenix.tax.common.transfer.util.RgbColor;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.eclipse.jface.resource.ColorRegistry;
import org.eclipse.jface.resource.FontRegistry;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static-only utility; the private constructor prevents instances. Each registry is created
 * against Display.getDefault() on first use, so the first call that touches a registry also fixes
 * the display it is bound to.
 */
public final class GuiUtil {

	private static final Logger LOG = LoggerFactory.getLogger(GuiUtil.class);

	/**
	 * Current font registry; null before first use and briefly during a rebuild. Only
	 * createSmallFontRegistry and createLargeFontRegistry assign a new one, and
	 * disposeFontRegistry clears it.
	 */
	private static FontRegistry   fontRegistry = null;
	/**
	 * Created and filled on the first getColorRegistry call; registerColor adds to this same
	 * instance afterwards.
	 */
	private static ColorRegistry  colorRegistry = null;
	/**
	 * Created on the first getImageRegistry call together with the built-in icon descriptors;
	 * registerIcon adds to it afterwards.
	 */
	private static ImageRegistry  imageRegistry = null;

	/**
	 * Each COLOR_* constant is the name of a ColorConstants entry and serves as a key in the color
	 * registry, which getColorRegistry fills with names taken the same way, via getName(), from
	 * ColorConstants.getColors().
	 */
	public static final String COLOR_RED   = ch.fendenix.tax.common.transfer.util.ColorConstants.COLOR_RED.getName();
	public static final String COLOR_YELLOW  = ch.fendenix.tax.common.transfer.util.ColorConstants.COLOR_YELLOW.getName();
	public static final String COLOR_WHITE  = ch.fendenix.tax.common.transfer.util.ColorConstants.COLOR_WHITE.getName();
	public static final String COLOR_BLACK  = ch.fendenix.tax.common.transfer.util.ColorConstants.COLOR_BLACK.getName();
	public static final String COLOR_GREY = ch.fendenix.tax.common.transfer.util.ColorConstants.COLOR_GREY.getName();
	public static final String COLOR_GREY_LIGHT  = ch.fendenix.tax.common.transfer.util.ColorConstants.COLOR_GREY_LIGHT.getName();
	public static final String COLOR_GREY_DARK = ch.fendenix.tax.common.transfer.util.ColorConstants.COLOR_GREY_DARK.getName();
	public static final String COLOR_GREEN   = ch.fendenix.tax.common.transfer.util.ColorConstants.COLOR_GREEN.getName();
	public static final String COLOR_BLUE    = ch.fendenix.tax.common.transfer.util.ColorConstants.COLOR_BLUE.getName();
	public static final String COLOR_INPUT_FOCUS = ch.fendenix.tax.common.transfer.util.ColorConstants.COLOR_INPUT_FOCUS.getName();
	public static final String COLOR_ORANGE = ch.fendenix.tax.common.transfer.util.ColorConstants.COLOR_ORANGE.getName();
	/**
	 * Unlike its neighbours, this key comes from configuration entry color.missing_value and falls
	 * back to COLOR_WHITE. It relies on COLOR_WHITE being declared above: static fields initialize
	 * in source order, so a later declaration would still be null at this point.
	 */
	public static final String COLOR_MISSING_VALUE = TaxmeConfig.getString("color.missing_value", COLOR_WHITE); //$NON-NLS-1$
	/**
	 * The editable color reuses the light blue entry of ColorConstants rather than a dedicated
	 * one.
	 */
	public static final String COLOR_EDITABLE = ch.fendenix.tax.common.transfer.util.ColorConstants.COLOR_BLUE_LIGHT.getName();

	public static final String COLOR_FORM_HEADER_FOREGROUND         = ch.fendenix.tax.common.transfer.util.ColorConstants.COLOR_FORM_HEADER_FOREGROUND.getName();
	public static final String COLOR_FORM_HEADER_BACKGROUND         = ch.fendenix.tax.common.transfer.util.ColorConstants.COLOR_FORM_HEADER_BACKGROUND.getName();
	public static final String COLOR_SECTION_HEADER_FOREGROUND      = ch.fendenix.tax.common.transfer.util.ColorConstants.COLOR_SECTION_HEADER_FOREGROUND.getName();
	public static final String COLOR_SECTION_HEADER_BACKGROUND      = ch.fendenix.tax.common.transfer.util.ColorConstants.COLOR_SECTION_HEADER_BACKGROUND.getName();
	public static final String COLOR_SECTION_HEADER_BACKGROUND_TRANSPARENT = ch.fendenix.tax.common.transfer.util.ColorConstants.COLOR_SECTION_HEADER_BACKGROUND_TRANSPARENT.getName();
	public static final String COLOR_SECTION_HEADERS_FOREGROUND     = ch.fendenix.tax.common.transfer.util.ColorConstants.COLOR_SECTION_HEADERS_FOREGROUND.getName();
	public static final String COLOR_SECTION_HEADERS_FOREGROUND_TRANSPARENT = ch.fendenix.tax.common.transfer.util.ColorConstants.COLOR_SECTION_HEADERS_FOREGROUND_TRANSPARENT.getName();
	public static final String COLOR_SECTION_HEADERS_BACKGROUND     = ch.fendenix.tax.common.transfer.util.ColorConstants.COLOR_SECTION_HEADERS_BACKGROUND.getName();
	public static final String COLOR_SECTION_LABEL_FOREGROUND       = ch.fendenix.tax.common.transfer.util.ColorConstants.COLOR_SECTION_LABEL_FOREGROUND.getName();
	public static final String COLOR_SECTION_LABEL_BACKGROUND       = ch.fendenix.tax.common.transfer.util.ColorConstants.COLOR_SECTION_LABEL_BACKGROUND.getName();
	public static final String COLOR_SECTION_INPUT_FOREGROUND       = ch.fendenix.tax.common.transfer.util.ColorConstants.COLOR_SECTION_INPUT_FOREGROUND.getName();
	public static final String COLOR_SECTION_INPUT_BACKGROUND       = ch.fendenix.tax.common.transfer.util.ColorConstants.COLOR_SECTION_INPUT_BACKGROUND.getName();
	public static final String COLOR_SECTION_INPUT_FOREGROUND_TRANSPARENT = ch.fendenix.tax.common.transfer.util.ColorConstants.COLOR_SECTION_INPUT_FOREGROUND_TRANSPARENT.getName();
	public static final String COLOR_SECTION_INPUT_BACKGROUND_TRANSPARENT = ch.fendenix.tax.common.transfer.util.ColorConstants.COLOR_SECTION_INPUT_BACKGROUND_TRANSPARENT.getName();
	public static final String COLOR_SECTION_INPUT_FOREGROUND_READONLY  = ch.fendenix.tax.common.transfer.util.ColorConstants.COLOR_SECTION_INPUT_FOREGROUND_READONLY.getName();
	public static final String COLOR_SECTION_INPUT_BACKGROUND_READONLY  = ch.fendenix.tax.common.transfer.util.ColorConstants.COLOR_SECTION_INPUT_BACKGROUND_READONLY.getName();
	public static final String COLOR_TABLE_HEADER_FOREGROUND        = ch.fendenix.tax.common.transfer.util.ColorConstants.COLOR_TABLE_HEADER_FOREGROUND.getName();
	public static final String COLOR_TABLE_HEADER_BACKGROUND        = ch.fendenix.tax.common.transfer.util.ColorConstants.COLOR_TABLE_HEADER_BACKGROUND.getName();
	public static final String COLOR_TABLE_HEADER_FOREGROUND_TRANSPARENT = ch.fendenix.tax.common.transfer.util.ColorConstants.COLOR_TABLE_HEADER_FOREGROUND_TRANSPARENT.getName();
	public static final String COLOR_TABLE_HEADER_BACKGROUND_TRANSPARENT = ch.fendenix.tax.common.transfer.util.ColorConstants.COLOR_TABLE_HEADER_BACKGROUND_TRANSPARENT.getName();
	public static final String COLOR_TABLE_HEADERS_FOREGROUND       = ch.fendenix.tax.common.transfer.util.ColorConstants.COLOR_TABLE_HEADERS_FOREGROUND.getName();
	public static final String COLOR_TABLE_HEADERS_BACKGROUND       = ch.fendenix.tax.common.transfer.util.ColorConstants.COLOR_TABLE_HEADERS_BACKGROUND.getName();
	public static final String COLOR_TABLE_CELL_FOREGROUND          = ch.fendenix.tax.common.transfer.util.ColorConstants.COLOR_TABLE_CELL_FOREGROUND.getName();
	public static final String COLOR_TABLE_CELL_BACKGROUND          = ch.fendenix.tax.common.transfer.util.ColorConstants.COLOR_TABLE_CELL_BACKGROUND.getName();
	public static final String COLOR_TABLE_CELL_FOREGROUND_TRANSPARENT   = ch.fendenix.tax.common.transfer.util.ColorConstants.COLOR_TABLE_CELL_FOREGROUND_TRANSPARENT.getName();
	public static final String COLOR_TABLE_CELL_BACKGROUND_TRANSPARENT   = ch.fendenix.tax.common.transfer.util.ColorConstants.COLOR_TABLE_CELL_BACKGROUND_TRANSPARENT.getName();
	public static final String COLOR_TABLE_CELL_FOREGROUND_READONLY = ch.fendenix.tax.common.transfer.util.ColorConstants.COLOR_TABLE_CELL_FOREGROUND_READONLY.getName();
	public static final String COLOR_TABLE_CELL_BACKGROUND_READONLY = ch.fendenix.tax.common.transfer.util.ColorConstants.COLOR_TABLE_CELL_BACKGROUND_READONLY.getName();

	/**
	 * Symbolic keys for the fonts that createSmallFontRegistry and createLargeFontRegistry put
	 * into the font registry.
	 */
	public static final String FONT_NORMAL  = "font.normal";  //$NON-NLS-1$
	public static final String FONT_DISABLED = "font.disabled"; //$NON-NLS-1$
	public static final String FONT_NAVIGATION = "font.navigation"; //$NON-NLS-1$
	public static final String FONT_HEADER_FORM = "font.header.form"; //$NON-NLS-1$
	public static final String FONT_HEADER_TABLE = "font.header.table"; //$NON-NLS-1$
	public static final String FONT_HEADER_SECTION = "font.header.section"; //$NON-NLS-1$
	/**
	 * Used when configuration entry font.size yields 0 at class load.
	 */
	public static final int FONT_SIZE_DEFAULT = 8;

	/**
	 * Point size from which every registry font and the zoom factor derive; set at class load and
	 * by setFontSize.
	 */
	private static int font_size_basis;

	/**
	 * Pixel margin that scrollToVisible keeps above and below the target rectangle.
	 */
	private static final int SCROLL_BORDER = 25;

	private GuiUtil() {
	}

	static {
		// A return of 0 from TaxmeConfig.getInt is treated as unset, so the size falls back to 8.
		// Any other value, including a negative one, is taken as is.
		int fontsize = TaxmeConfig.getInt("font.size");
		if (fontsize == 0) {
			fontsize = FONT_SIZE_DEFAULT;
		}
		font_size_basis = fontsize;
	}

	/**
	 * Reflects the last value passed to setUseLargeFonts. It stays false until the font registry
	 * is first built, even on platforms that will pick large fonts.
	 */
	private static boolean useLargeFonts = false;

	public static boolean isUseLargeFonts() {
		return useLargeFonts;
	}

	/**
	 * Scales relative to a 10-point basis: the default 8 gives 0.8, and a size of 12 gives 1.2.
	 */
	public static float getZoomFactor() {
		return font_size_basis / 10.0f;
	}

	/**
	 * Zooms a single dimension in pixels.
	 *
	 * @param x dimension to be scaled
	 * @return zoomed size in pixels
	 */
	public static int zoom(int x) {
		// Example with basis 8: zoom(100) is round(0.8 * 100) = 80 and zoom(25) is 20. With basis
		// 12, zoom(25) is 30.
		return Math.round(getZoomFactor() * x);
	}

	public static ColorRegistry getColorRegistry() {
		// On the first call the registry is created and every RgbColor from ColorConstants is
		// registered under its own name, so those names resolve without any registerColor call.
		if (colorRegistry == null) {
			colorRegistry = new ColorRegistry(Display.getDefault());
			for (RgbColor col : ColorConstants.getColors().values()) {
				colorRegistry.put(col.getName(), new RGB(col.getRed(), col.getGreen(), col.getBlue()));
			}
		}
		return colorRegistry;
	}

	public static FontRegistry getFontRegistry() {
		// The first call builds the registry through initializeFontRegistry, which also chooses
		// between small and large fonts for the platform.
		if (fontRegistry == null) {
			initializeFontRegistry();
		}

		return fontRegistry;
	}

	/**
	 * Converts the specified <code>FontDTO</code> object to a corresponding <code>Font</code> object.
	 *
	 * @param fontDTO The font descriptor
	 * @return The corresponding font
	 */
	public static @NonNull Font toFont(@NonNull FontDTO fontDTO) {
		// Get a symbolic name for the font and check whether the font is already registered in the font registry.
		if (fontDTO == null) {
			throw new NullPointerException("Font DTO cannot be null.");
		}

		// The DTO's toString is the cache key, so two descriptors with equal strings share one
		// registry font, and the one registered first decides its font data.
		String symbolicName = fontDTO.toString();
		// On a cache miss the FontData is built once and registered; later calls with the same key
		// go straight to the lookup. A rebuild of the font registry drops these entries, so they
		// are recreated on the next call.
		if (!getFontRegistry().hasValueFor(symbolicName)) {
			// If the font has not been registered yet, create the font data for the specified font descriptor.
			FontData fd = new FontData();

			// Set the font name.
			String name = fontDTO.getName();
			if (name == null) {
				// If the font name is not specified in the font descriptor, a default name is assigned.
				name = "Helvetica";
			}
			// The height set next is the DTO size plus 2 when TaxmeController, not this class's
			// own flag, reports large fonts, rounded to an int. A size of 10 becomes 12 in that
			// case and stays 10 otherwise.
			fd.setName(name);

			// Set the font size. The font size used depends on the current font size settings.
			fd.setHeight(Math.round(fontDTO.getSize() + (TaxmeController.getInstance().isUseLargeFonts() ? 2 : 0)));

			// Set the font style.
			int style = 0;

			// Only the bold and italic bits are copied from the DTO style; any other bits are
			// dropped. With neither set, the style stays 0, which is SWT.NORMAL, while BOLD|ITALIC
			// keeps both.
			if ((fontDTO.getStyle() & SWT.BOLD) != 0) {
				style |= SWT.BOLD;
			}

			if ((fontDTO.getStyle() & SWT.ITALIC) != 0) {
				style |= SWT.ITALIC;
			}

			fd.setStyle(style);

			// Register the font with the font registry.
			getFontRegistry().put(symbolicName, new FontData[] { fd });
		}

		// Create a SWT font corresponding to the corresponding font descriptor and return it to the caller.
		return getFontRegistry().get(symbolicName);
	}

	/**
	 * Always uses Arial with the given point size and SWT style, and replaces any existing entry
	 * with the same name. The entry lasts only until the next font registry rebuild by
	 * setUseLargeFonts or setFontSize.
	 */
	public static void registerFont(@NonNull String symbolicName, int size, int style) {
		Objects.requireNonNull(symbolicName, "Symbolic name cannot be null.");
		getFontRegistry().put(symbolicName, new FontData[] { new FontData("Arial", size, style) });
	}

	/**
	 * The components go straight into an SWT RGB, which rejects values outside 0 to 255. Calling
	 * this first loads the default color set via getColorRegistry, so a name that already exists
	 * in ColorConstants gets overwritten.
	 */
	public static void registerColor(@NonNull String symbolicName, int red, int green, int blue) {
		Objects.requireNonNull(symbolicName, "Symbolic name cannot be null.");
		getColorRegistry().put(symbolicName, new RGB(red, green, blue));
	}

	/**
	 * The file is resolved through createIconDesc, so filename is a name under the configured icon
	 * path, and a malformed resulting URL surfaces as IllegalArgumentException. The default icons
	 * are loaded before the new key is added.
	 */
	public static void registerIcon(@NonNull String symbolicName, @NonNull String filename) {
		Objects.requireNonNull(symbolicName, "Symbolic name cannot be null.");
		Objects.requireNonNull(symbolicName, "Icon filename cannot be null.");
		getImageRegistry().put(symbolicName, createIconDesc(filename));
	}

	/**
	 * Order matters here. The old registry's fonts are disposed before a new registry replaces the
	 * field, so Font objects that callers still hold from it, including those returned by toFont,
	 * can no longer be used. The flag is set only after the new registry exists.
	 */
	public static void setUseLargeFonts(boolean large) {
		disposeFontRegistry();
		if (large) {
			createLargeFontRegistry();
		} else {
			createSmallFontRegistry();
		}
		useLargeFonts = large;
	}

	/**
	 * Called lazily from getFontRegistry. Calling it again rebuilds the registry from the platform
	 * and configuration, discarding any setUseLargeFonts choice made since.
	 */
	public static void initializeFontRegistry() {
		boolean large;
		// On Linux the choice follows configuration entry fonts.large. Everywhere else large fonts
		// are used on macOS only, so Windows, for example, gets the small set.
		if (OsSupport.isLinuxOs()) {
			large = TaxmeConfig.getBoolean("fonts.large");
		} else {
			large = OsSupport.isMacOs();
		}

		setUseLargeFonts(large);
	}

	/**
	 * Only the basis and the stored config change here. The registry is rebuilt with the new size
	 * and the large-font choice in use.
	 */
	public static void setFontSize(int fontSize) {
		// There is no range check here: unlike the class-load path, 0 is not replaced by the
		// default. The value is also written back to configuration and changes getZoomFactor at
		// once, but zoom results computed earlier are not updated.
		font_size_basis = fontSize;
		TaxmeConfig.setValue("font.size", fontSize);
		setUseLargeFonts(useLargeFonts);
	}

	/**
	 * The small set, with basis b, puts normal, disabled and navigation fonts at b, the form
	 * header at b+4, and the table and section headers at b+2. With b=8 those are 8, 12 and 10
	 * points. The disabled font is bold in this set.
	 */
	private static void createSmallFontRegistry() {
		// Get the font name.
		String fontname = "Arial"; //$NON-NLS-1$

		// Create font registry.
		fontRegistry = new FontRegistry(Display.getDefault());
		fontRegistry.put(FONT_NORMAL, new FontData[] { new FontData(fontname, font_size_basis, SWT.NORMAL) });
		fontRegistry.put(FONT_DISABLED, new FontData[] { new FontData(fontname, font_size_basis, SWT.BOLD) });
		fontRegistry.put(FONT_NAVIGATION, new FontData[] { new FontData(fontname, font_size_basis, SWT.NORMAL) });
		fontRegistry.put(FONT_HEADER_FORM, new FontData[] { new FontData(fontname, font_size_basis + 4, SWT.BOLD) });
		fontRegistry.put(FONT_HEADER_TABLE, new FontData[] { new FontData(fontname, font_size_basis + 2, SWT.BOLD) });
		fontRegistry.put(FONT_HEADER_SECTION, new FontData[] { new FontData(fontname, font_size_basis + 2, SWT.BOLD) });
	}

	/**
	 * Registers all fonts.
	 */
	private static void createLargeFontRegistry() {

		// The large set raises each size: body fonts go to b+3, the form header to b+6, and the
		// table and section headers to b+4, so b=8 gives 11, 14 and 12 points. The disabled font
		// is normal weight in this set.
		String fontname = "Arial"; //$NON-NLS-1$
		fontRegistry = new FontRegistry(Display.getDefault());
		fontRegistry.put(FONT_NORMAL, new FontData[] { new FontData(fontname, font_size_basis + 3, SWT.NORMAL) });
		fontRegistry.put(FONT_DISABLED, new FontData[] { new FontData(fontname, font_size_basis + 3, SWT.NORMAL) });
		fontRegistry.put(FONT_NAVIGATION, new FontData[] { new FontData(fontname, font_size_basis + 3, SWT.NORMAL) });
		fontRegistry.put(FONT_HEADER_FORM, new FontData[] { new FontData(fontname, font_size_basis + 6, SWT.BOLD) });
		fontRegistry.put(FONT_HEADER_TABLE, new FontData[] { new FontData(fontname, font_size_basis + 4, SWT.BOLD) });
		fontRegistry.put(FONT_HEADER_SECTION, new FontData[] { new FontData(fontname, font_size_basis + 4, SWT.BOLD) });

	}

	public static ImageRegistry getImageRegistry() {
		// The registry is built once, on the first call. Only descriptors are registered here;
		// each points to a file under the configured icon path and becomes an image when its key
		// is first fetched. Several keys share one file, such as the two window icons, or save and
		// save-as.
		if (imageRegistry == null) {
			imageRegistry = new ImageRegistry(Display.getDefault());

			// State icons come in pairs; the .transparent key is the variant that createStateImage
			// returns when enabled is false.
			imageRegistry.put("icon.state.error", createIconDesc("icon-fehler.gif")); //$NON-NLS-1$ //$NON-NLS-2$
			imageRegistry.put("icon.state.error.transparent", createIconDesc("icon-fehler-disabled.gif")); //$NON-NLS-1$ //$NON-NLS-2$
			imageRegistry.put("icon.state.ok", createIconDesc("icon-abgeschlossen.gif")); //$NON-NLS-1$ //$NON-NLS-2$
			imageRegistry.put("icon.state.ok.transparent", createIconDesc("icon-abgeschlossen-disabled.gif")); //$NON-NLS-1$ //$NON-NLS-2$
			imageRegistry.put("icon.state.missingvalue", createIconDesc("icon-inbearbeitung.gif")); //$NON-NLS-1$ //$NON-NLS-2$
			imageRegistry.put("icon.state.missingvalue.transparent", createIconDesc("icon-inbearbeitung-disabled.gif")); //$NON-NLS-1$ //$NON-NLS-2$
			imageRegistry.put("icon.state.warning", createIconDesc("icon-warnung.gif")); //$NON-NLS-1$ //$NON-NLS-2$
			imageRegistry.put("icon.state.warning.transparent", createIconDesc("icon-warnung-disabled.gif")); //$NON-NLS-1$ //$NON-NLS-2$
			imageRegistry.put("icon.state.transparent", createIconDesc("icon_crossed.gif")); //$NON-NLS-1$ //$NON-NLS-2$
			imageRegistry.put("icon.state.transparent.transparent", createIconDesc("icon_crossed_disabled.gif")); //$NON-NLS-1$ //$NON-NLS-2$

			imageRegistry.put("icon.button.add", createIconDesc("icon_add.gif")); //$NON-NLS-1$ //$NON-NLS-2$
			imageRegistry.put("icon.button.edit", createIconDesc("icon_edit.gif")); //$NON-NLS-1$ //$NON-NLS-2$
			imageRegistry.put("icon.button.delete", createIconDesc("delete.gif")); //$NON-NLS-1$ //$NON-NLS-2$
			imageRegistry.put("icon.button.ok", createIconDesc("ok.gif")); //$NON-NLS-1$ //$NON-NLS-2$
			imageRegistry.put("icon.button.cancel", createIconDesc("cancel.gif")); //$NON-NLS-1$ //$NON-NLS-2$
			imageRegistry.put("icon.button.previous", createIconDesc("previous.gif")); //$NON-NLS-1$ //$NON-NLS-2$
			imageRegistry.put("icon.button.next", createIconDesc("next.gif")); //$NON-NLS-1$ //$NON-NLS-2$
			imageRegistry.put("image.about", createIconDesc("about.gif")); //$NON-NLS-1$ //$NON-NLS-2$
			imageRegistry.put("table.new.row", createIconDesc("newRow.gif")); //$NON-NLS-1$ //$NON-NLS-2$

			imageRegistry.put("icon.window.app", createIconDesc("mainframe16.gif")); //$NON-NLS-1$ //$NON-NLS-2$
			imageRegistry.put("icon.window.about", createIconDesc("mainframe16.gif")); //$NON-NLS-1$ //$NON-NLS-2$


			// Each menu icon key is paired with a .disabled variant; the exit entry reuses the
			// cancel button image.
			imageRegistry.put("icon.menu.file.dossier", createIconDesc("dossier.gif")); //$NON-NLS-1$ //$NON-NLS-2$
			imageRegistry.put("icon.menu.file.dossier.disabled", createIconDesc("dossier-disabled.gif")); //$NON-NLS-1$ //$NON-NLS-2$
			imageRegistry.put("icon.menu.edit.redo", createIconDesc("redo.gif")); //$NON-NLS-1$ //$NON-NLS-2$
			imageRegistry.put("icon.menu.edit.redo.disabled", createIconDesc("redo-disabled.gif")); //$NON-NLS-1$ //$NON-NLS-2$
			imageRegistry.put("icon.menu.edit.undo", createIconDesc("undo.gif")); //$NON-NLS-1$ //$NON-NLS-2$
			imageRegistry.put("icon.menu.edit.undo.disabled", createIconDesc("undo-disabled.gif")); //$NON-NLS-1$ //$NON-NLS-2$
			imageRegistry.put("icon.menu.file.close", createIconDesc("close.gif")); //$NON-NLS-1$ //$NON-NLS-2$
			imageRegistry.put("icon.menu.file.close.disabled", createIconDesc("close-disabled.gif")); //$NON-NLS-1$ //$NON-NLS-2$
			imageRegistry.put("icon.menu.file.exit", createIconDesc("cancel.gif")); //$NON-NLS-1$ //$NON-NLS-2$
			imageRegistry.put("icon.menu.file.exit.disabled", createIconDesc("cancel-disabled.gif")); //$NON-NLS-1$ //$NON-NLS-2$
			imageRegistry.put("icon.menu.file.new", createIconDesc("new.gif")); //$NON-NLS-1$ //$NON-NLS-2$
			imageRegistry.put("icon.menu.file.new.disabled", createIconDesc("new-disabled.gif")); //$NON-NLS-1$ //$NON-NLS-2$
			imageRegistry.put("icon.menu.file.open", createIconDesc("open.gif")); //$NON-NLS-1$ //$NON-NLS-2$
			imageRegistry.put("icon.menu.file.open.disabled", createIconDesc("open-disabled.gif")); //$NON-NLS-1$ //$NON-NLS-2$
			imageRegistry.put("icon.menu.file.import", createIconDesc("import.gif")); //$NON-NLS-1$ //$NON-NLS-2$
			imageRegistry.put("icon.menu.file.import.disabled", createIconDesc("import-disabled.gif")); //$NON-NLS-1$ //$NON-NLS-2$
			imageRegistry.put("icon.menu.file.print", createIconDesc("print.gif")); //$NON-NLS-1$ //$NON-NLS-2$
			imageRegistry.put("icon.menu.file.print.disabled", createIconDesc("print-disabled.gif")); //$NON-NLS-1$ //$NON-NLS-2$
			imageRegistry.put("icon.menu.file.save", createIconDesc("save.gif")); //$NON-NLS-1$ //$NON-NLS-2$
			imageRegistry.put("icon.menu.file.save.disabled", createIconDesc("save-disabled.gif")); //$NON-NLS-1$ //$NON-NLS-2$
			imageRegistry.put("icon.menu.file.save.as", createIconDesc("save.gif")); //$NON-NLS-1$ //$NON-NLS-2$
			imageRegistry.put("icon.menu.file.save.as.disabled", createIconDesc("save-disabled.gif")); //$NON-NLS-1$ //$NON-NLS-2$

			imageRegistry.put("icon.menu.help.mainhelp", createIconDesc("mainHelp.gif")); //$NON-NLS-1$ //$NON-NLS-2$
			imageRegistry.put("icon.menu.help.mainhelp.disabled", createIconDesc("mainHelp-disabled.gif")); //$NON-NLS-1$ //$NON-NLS-2$

			imageRegistry.put("icon.menu.help.shorthelp", createIconDesc("help.gif")); //$NON-NLS-1$ //$NON-NLS-2$
			imageRegistry.put("icon.menu.help.shorthelp.disabled", createIconDesc("help-disabled.gif")); //$NON-NLS-1$ //$NON-NLS-2$


			imageRegistry.put("icon.menu.layout.classic", createIconDesc("classicLayout.png")); //$NON-NLS-1$ //$NON-NLS-2$
			imageRegistry.put("icon.menu.layout.classic.disabled", createIconDesc("classicLayout-disabled.png")); //$NON-NLS-1$ //$NON-NLS-2$
			imageRegistry.put("icon.menu.layout.horizontal", createIconDesc("horizontalLayout.png")); //$NON-NLS-1$ //$NON-NLS-2$
			imageRegistry.put("icon.menu.layout.horizontal.disabled", createIconDesc("horizontalLayout-disabled.png")); //$NON-NLS-1$ //$NON-NLS-2$

			imageRegistry.put("icon.menu.view.mode.expert", createIconDesc("expert.gif")); //$NON-NLS-1$ //$NON-NLS-2$
			imageRegistry.put("icon.menu.view.mode.expert.disabled", createIconDesc("expert-disabled.gif")); //$NON-NLS-1$ //$NON-NLS-2$
			imageRegistry.put("icon.menu.view.mode.wizard", createIconDesc("wizard.gif")); //$NON-NLS-1$ //$NON-NLS-2$
			imageRegistry.put("icon.menu.view.mode.wizard.disabled", createIconDesc("wizard-disabled.gif")); //$NON-NLS-1$ //$NON-NLS-2$

			imageRegistry.put("icon.menu.util.model.reload", createIconDesc("reload.gif")); //$NON-NLS-1$ //$NON-NLS-2$
			imageRegistry.put("icon.menu.util.save.gui.edits", createIconDesc("saveguiedits.gif")); //$NON-NLS-1$ //$NON-NLS-2$

			imageRegistry.put("icon.help.back", createIconDesc("helpback.gif")); //$NON-NLS-1$ //$NON-NLS-2$
			imageRegistry.put("icon.help.back.disabled", createIconDesc("helpback-disabled.gif")); //$NON-NLS-1$ //$NON-NLS-2$
			imageRegistry.put("icon.help.next", createIconDesc("helpvor.gif")); //$NON-NLS-1$ //$NON-NLS-2$
			imageRegistry.put("icon.help.next.disabled", createIconDesc("helpvor-disabled.gif")); //$NON-NLS-1$ //$NON-NLS-2$
			imageRegistry.put("icon.help.tree.opened", createIconDesc("helpopened.gif")); //$NON-NLS-1$ //$NON-NLS-2$
			imageRegistry.put("icon.help.tree.closed", createIconDesc("helpclosed.gif")); //$NON-NLS-1$ //$NON-NLS-2$
			imageRegistry.put("icon.help.tree.leaf", createIconDesc("helpleaf.gif")); //$NON-NLS-1$ //$NON-NLS-2$
			imageRegistry.put("icon.help.menu.quit", createIconDesc("quitHelp.gif")); //$NON-NLS-1$ //$NON-NLS-2$
			imageRegistry.put("icon.help.menu.index", createIconDesc("helpIndex.gif")); //$NON-NLS-1$ //$NON-NLS-2$
			imageRegistry.put("icon.help.menu.bedienung", createIconDesc("helpWindow.gif")); //$NON-NLS-1$ //$NON-NLS-2$
			imageRegistry.put("icon.help.menu.wegleitung", createIconDesc("helpWegleitung.gif")); //$NON-NLS-1$ //$NON-NLS-2$

			imageRegistry.put("icon.link.www", createIconDesc("site.gif")); //$NON-NLS-1$ //$NON-NLS-2$

			imageRegistry.put("icon.upload", createIconDesc("upload.gif")); //$NON-NLS-1$ //$NON-NLS-2$
			imageRegistry.put("icon.upload.disabled", createIconDesc("upload-disabled.gif")); //$NON-NLS-1$ //$NON-NLS-2$
			imageRegistry.put("icon.menu.file.show", createIconDesc("show.gif")); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return imageRegistry;
	}

	/**
	 * Disposes every font the registry yields and then drops the registry, so the next create call
	 * starts from an empty one. It does nothing before the first build.
	 */
	private static void disposeFontRegistry() {
		if (fontRegistry != null) {
			for (String key : fontRegistry.getKeySet()) {
				fontRegistry.get(key).dispose();
			}
			fontRegistry = null;
		}
	}

	/**
	 * Maps a state code to an icon key: 4 to error, 2 to warning, 3 to missing value, 11 and 12 to
	 * the crossed icon, and any other value, including 0 and negatives, to ok. When enabled is
	 * false, the .transparent variant of the same icon is returned.
	 */
	public static Image createStateImage(int state, boolean enabled) {
		Image image;
		switch (state) {
		case 4:
			image = enabled ? getImageRegistry().get("icon.state.error") //$NON-NLS-1$
				: getImageRegistry().get("icon.state.error.transparent"); //$NON-NLS-1$
			break;
		case 2:
			image = enabled ? getImageRegistry().get("icon.state.warning") //$NON-NLS-1$
				: getImageRegistry().get("icon.state.warning.transparent"); //$NON-NLS-1$
			break;
		case 3:
			image = enabled ? getImageRegistry().get("icon.state.missingvalue") //$NON-NLS-1$
				: getImageRegistry().get("icon.state.missingvalue.transparent"); //$NON-NLS-1$
			break;

		case 11:
		case 12:
			image = enabled ? getImageRegistry().get("icon.state.transparent") //$NON-NLS-1$
				: getImageRegistry().get("icon.state.transparent.transparent"); //$NON-NLS-1$
			break;
		default:
			image = enabled ? getImageRegistry().get("icon.state.ok") //$NON-NLS-1$
				: getImageRegistry().get("icon.state.ok.transparent"); //$NON-NLS-1$
		}
		return image;
	}

	/**
	 * Builds a file URL by prefixing file: to the path that TaxmeConfig resolves for the name. A
	 * MalformedURLException is rethrown unchecked with its cause attached, so the initial null is
	 * never returned.
	 */
	private static ImageDescriptor createIconDesc(String name) {
		ImageDescriptor result = null;
		try {
			URL url = new URL("file:" + TaxmeConfig.getIconFilePath(name)); //$NON-NLS-1$
			result = ImageDescriptor.createFromURL(url);
		} catch (MalformedURLException e) {
			throw new IllegalArgumentException("malformed url", e); //$NON-NLS-1$
		}
		return result;
	}

	/**
	 * Adjusts only the vertical origin so that the rectangle plus a margin falls inside the
	 * visible client area; x is never changed. The caller's rect is modified in place, and a null
	 * composite or rect makes this a no-op.
	 */
	public static void scrollToVisible(ScrolledComposite composite, Rectangle rect) {
		if (composite == null || (rect == null)) {
			return;
		}

		// The top margin is applied only when y exceeds 25, so this step never makes y negative.
		// The height still grows by 50 to cover both margins.
		if (rect.y > SCROLL_BORDER) {
			rect.y -= SCROLL_BORDER;
		}
		rect.height += SCROLL_BORDER * 2;

		Point orig = composite.getOrigin();
		// Scrolling up aligns the origin with the padded top edge. Example: with origin y 200, a
		// rect at y 100 with height 20 becomes y 75 with height 70; 75 lies above 200, so the
		// origin moves to 75.
		if (rect.y < orig.y) {
			// text object top line above the top border
			orig.y = (rect.y);
			composite.setOrigin(orig);
		} else {
			// compare the y of the bottom line of the text object...
			Rectangle ca = composite.getClientArea();
			// Scrolling down moves by how far the padded bottom lies beyond the visible bottom.
			// Example: origin y 0, client height 60, padded rect y 75 height 70 gives 145 minus 60
			// = 85, so the origin becomes 85. A rect that is already fully visible gives 0 or
			// less, and nothing moves.
			int bottomDiff = (rect.y + rect.height) - (orig.y + ca.height);
			if (bottomDiff > 0) {
				// ... to the bottom line of the client area of the composite
				orig.y += bottomDiff;
				composite.setOrigin(orig);
			}
		}
	}

	/**
	 * @param imageSource the imagesoure that collects image streams
	 * @param img the image name to be obtained
	 * @param imageRegistry the image registry where the image resides
	 * @return the image obtained by the image source
	 **/
	public static Image getImage(ImageSource imageSource, String img, ImageRegistry imageRegistry) {

		// Looks up the caller's registry, not the class one, so which images are cached depends on
		// the registry passed in.
		Image image = imageRegistry.get(img);

		// On a miss, the image is read from the source stream and cached under the same name. On
		// IOException the error is logged, null is returned and nothing is cached, so the next
		// call tries again. Only IOException is caught here.
		if (image == null) {
			InputStream is = null;
			try {
				is = imageSource.getImageAsStream(img);
				image = new Image(Display.getCurrent(), is);
				imageRegistry.put(img, image);
			} catch (IOException e) {
				LOG.error("Error on " + img, e); //$NON-NLS-1$
				image = null;
			} finally {
				// The stream is closed on both paths; a failure to close is only logged and does
				// not change the returned image.
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						LOG.error("Could not close input stream: ", e); //$NON-NLS-1$
					}
				}
			}
		}

		return image;
	}
}
