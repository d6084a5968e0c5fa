/*
 * Builds a form view: setContent creates one control per DTO item through a Director and a builder
 * from ControlBuilderFactory, all sharing one ControlPanelHolder on this composite. It then
 * collects each builder's tab-order controls and installs them as this composite's tab list. The
 * DTO's background image is loaded once through a static registry and drawn by a paint listener,
 * which also records the image size so that computeSize reports it. On macOS the widget's own
 * background image is a fully transparent copy of the same size, while the real image is still
 * drawn by the listener. In development mode, mouse moves report cursor positions to the debug
 * part.
 */
package ch.fendenix.tax.common.presentation.cd.expertdisplay;

import ch.fendenix.tax.common.presentation.cd.TaxmeController;
import ch.fendenix.tax.common.presentation.cd.builders.ControlBuilderFactory;
import ch.fendenix.tax.common.presentation.cd.builders.ControlPanelHolder;
import ch.fendenix.tax.common.presentation.cd.builders.Director;
import ch.fendenix.tax.common.presentation.cd.builders.IControlBuilder;
import ch.fendenix.tax.common.presentation.cd.util.ControlReuseUtil;
import ch.fendenix.tax.common.presentation.cd.util.GuiUtil;
import ch.fendenix.tax.common.presentation.cd.widgets.TaxmeComposite;
import ch.fendenix.tax.common.presentation.common.util.ImageSource;
import ch.fendenix.tax.common.transfer.dto.ExpertDisplayInfoDTO;
import ch.fendenix.tax.common.transfer.dto.ExpertDisplayInfoDTO.ItemDTO;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Container der auf ein Form das Image mit den Feldern etc. zeichnet.
 */

public class ExpertFormDataPart extends TaxmeComposite {

	private static final Logger                   LOG           = LoggerFactory.getLogger(ExpertFormDataPart.class);
	/**
	 * Zoom factor passed to the ControlPanelHolder for every item and exposed through getZoom.
	 */
	private static final float                    ZOOM          = 1.3865546f;
	/**
	 * Static, so an image loaded for one instance is found again by later instances through
	 * GuiUtil.getImage.
	 */
	private static       ImageRegistry            imageRegistry = new ImageRegistry();
	private final        ControlReuseUtil         controlReuseUtil;
	/**
	 * Replaced by a fresh list on each setContent call and null before the first one.
	 */
	private List<Control> tabOrder;
	/**
	 * Null until the background image is first painted, so until then computeSize falls back to
	 * the default size.
	 */
	private Point         bgSize;
	private final String formName;

	public ExpertFormDataPart(Composite parent, String formName) {
		super(parent, SWT.NONE);
		this.controlReuseUtil = new ControlReuseUtil();
		this.formName = formName;
		this.setBackground(GuiUtil.getColorRegistry().get(GuiUtil.COLOR_WHITE));

		if (TaxmeController.isDevelopmentMode()) {
			addMouseMoveListener(new MouseMoveListener() {

				@Override
				public void mouseMove(MouseEvent event) {
					// The location sent to the debug part is the mapped event point minus the
					// mapped shell origin.
					Point origin = getShell().toDisplay(0, 0);  // position of top-left corner of shell
					Point pointMouse = getShell().toDisplay(event.x, event.y);
					Point location = new Point(pointMouse.x - origin.x, pointMouse.y - origin.y);
					{
						TaxmeController.getInstance().getDebugPart().setCursorLocation(location);
					}
				}
			});
		}
	}

	/**
	 * Fügt Items der Tab-Reihenfolge hinzu
	 */
	private void addToTabOrder(List<? extends Control> newItems) {
		// Builders may return null when they add nothing to the tab order. This method relies on
		// tabOrder having already been created by setContent.
		if (newItems != null) {
			tabOrder.addAll(newItems);
		}
	}

	@Override
	public boolean setFocus() {
		// Gives focus to the first control in the tab list that accepts it. It returns false,
		// without calling the superclass, when the list is empty or no control accepts focus.
		Control[] tabList = this.getTabList();
		if (tabList != null) {
			for (Control control : tabList) {
				if (control.setFocus()) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Setzt neuen Inhalt
	 */
	public void setContent(ExpertDisplayInfoDTO expertInfoDTO) {
		// Generation sits between start and end calls on the reuse helper. The tab list is set
		// only after all items are built, in item order.
		tabOrder = new ArrayList<>();
		this.controlReuseUtil.start();
		generateContent(expertInfoDTO);
		this.controlReuseUtil.end();
		setTabList(tabOrder.toArray(new Control[tabOrder.size()]));
	}

	/**
	 * Generiert den Context (Form) mit allen darin enthaltenen Controls
	 */
	private void generateContent(ExpertDisplayInfoDTO expertInfoDTO) {
		setBackground(expertInfoDTO.getGuiBackground());

		Director director = new Director();
		ControlBuilderFactory cbf = ControlBuilderFactory.getInstance();
		ControlPanelHolder panel = new ControlPanelHolder(this, this.controlReuseUtil, ZOOM);
		List<ItemDTO> items = expertInfoDTO.getItems();
		for (ItemDTO itemDTO : items) {
			IControlBuilder builder = cbf.createBuilder(itemDTO);
			director.init(builder, panel);
			director.createControl();
			addToTabOrder(builder.getTabOrder());
		}
	}

	/**
	 * Setzt das Hintergrundbild
	 */
	private void setBackground(final ExpertDisplayInfoDTO.ImageDTO guiBackgroundDTO) {
		// A missing DTO, a null file name or an empty file name all mean that there is no image.
		// The check on getBackgroundImage keeps the first image, so later setContent calls neither
		// replace it nor add a second paint listener.
		String bgImage = guiBackgroundDTO != null ? guiBackgroundDTO.getFileName() : null;
		boolean hasImage = (bgImage != null) && !bgImage.isEmpty();
		// Hintergrundbild nur setzen, wenn noch keins vorhanden ist
		if (hasImage && (getBackgroundImage() == null)) {
			final Image img = getImage(bgImage);
			if (img != null) {
				if(isMacOperatingSystem()) {
					// The transparent image is created here, so it is also disposed here together
					// with the widget. The loaded img stays owned by the registry.
					Image transparent = createTransparentImage(Display.getCurrent(), img);
					setBackgroundImage(transparent);
					addDisposeListener(disposeEvent -> transparent.dispose());
				} else {
					setBackgroundImage(img);
				}
				setBackgroundMode(SWT.INHERIT_DEFAULT);

				// The real image is drawn on every paint event on all platforms, and the listener
				// is removed again on dispose.
				PaintListener paintListener = paintEvent -> paintBackgroundImage(paintEvent.gc, img);
				addPaintListener(paintListener);

				addDisposeListener(disposeEvent -> removePaintListener(paintListener));
			}
		}
	}

	/**
	 * Determines whether OS is MacOS or not
	 */
	private boolean isMacOperatingSystem() {
		// For example, "Mac OS X" becomes "mac os x" in lower case and matches the prefix.
		String operatingSystem = System.getProperty("os.name").toLowerCase();
		if (operatingSystem.startsWith("mac os")) {
			return true;
		}
		return false;
	}

	/**
	 * Creates a completely transparent image with the size of the given image.
	 */
	private Image createTransparentImage(final Display display, Image img) {
		Rectangle imgSize = img.getBounds();
		// A 24-bit image with a direct palette that uses red, green and blue masks, with the same
		// width and height as the source.
		ImageData imData = new ImageData(imgSize.width, imgSize.height, 24,
				new PaletteData(0xFF0000,0x00FF00,0x0000FF));
		// setAlpha allocates alphaData, and filling it with 0 then makes every pixel fully
		// transparent.
		imData.setAlpha(0, 0, 0);
		Arrays.fill(imData.alphaData, (byte)0);
		return new Image(display, imData);
	}

	/**
	 * Malt das Formular auf den Composite
	 */
	private void paintBackgroundImage(GC gc, Image backImg) {
		Rectangle imgSize = backImg.getBounds();
		// On each paint, this resizes the composite to the image and stores the size for
		// computeSize.
		setSize(imgSize.width, imgSize.height);
		bgSize = new Point(imgSize.width, imgSize.height);
		gc.drawImage(backImg, 0, 0);
	}

	/**
	 * Liefert Image mit dem gegebenen Namen. Das Image ist entweder schon geladen und in der ImageRegistry verfügbar
	 * oder wird neu gelesen
	 */
	private Image getImage(String name) {
		ImageSource imageSource = TaxmeController.getInstance().getFormSource();
		return GuiUtil.getImage(imageSource, name, imageRegistry);
	}


	/**
	 * Hintergrundbild Groesse
	 */
	@Override
	public Point computeSize(int wHint, int hHint) {
		// Once an image has been painted, its size is returned and both hints are ignored.
		return (bgSize == null) ? super.computeSize(wHint, hHint) : bgSize;
	}

	public float getZoom() {
		return ZOOM;
	}

	public String getFormName() {
		return formName;
	}
}
