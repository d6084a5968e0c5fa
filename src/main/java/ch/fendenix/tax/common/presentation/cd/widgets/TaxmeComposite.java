package ch.fendenix.tax.common.presentation.cd.widgets;

import ch.fendenix.tax.common.engine.expertdisplay.ExpertDisplayUtil;
import ch.fendenix.tax.common.presentation.cd.GuiEditorEntry;
import ch.fendenix.tax.common.presentation.cd.TaxmeController;
import ch.fendenix.tax.common.presentation.cd.expertdisplay.ExpertFormDataPart;
import ch.fendenix.tax.common.presentation.cd.items.IItem;
import ch.fendenix.tax.common.presentation.cd.items.ILabelItem;
import ch.fendenix.tax.common.presentation.cd.items.IValueItem;
import ch.fendenix.tax.common.presentation.cd.items.expert.ELabelItem;
import ch.fendenix.tax.common.presentation.cd.items.expert.EValueItem;

import java.awt.geom.Point2D;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Control;

/**
 * Composite of the application. Besides the checks of its base it lets the parts of an expert form
 * be moved (drag) and resized (drag with Shift) when the GUI edit mode
 * (<tt>-Dmodel.gui.edit.enabled=true</tt>) is on; every change is recorded in the controller.
 */
public class TaxmeComposite extends Composite {

	/** Data key marking a control that already has the edit listener. */
	private static final String DATA_KEY_GUI_EDIT = "guiEditable";

	/**
	 * @param parent parent composite
	 * @param style SWT style
	 */
	public TaxmeComposite(org.eclipse.swt.widgets.Composite parent, int style) {
		// Composite here is this package's class, while the parent is typed as SWT's Composite, so
		// any SWT container can hold it.
		super(parent, style);
	}

	/**
	 * Makes this composite movable and resizable through the given controls, which may be null. Does
	 * nothing unless the GUI edit mode is on and this composite lies on an expert form.
	 *
	 * @param item the item shown by this composite
	 * @param controls the controls that take the mouse; null entries are skipped
	 */
	protected void makeGuiEditable(IItem item, @Nullable Control... controls) {
		// The expert form is not checked here. A listener on a composite outside such a form
		// ignores the drag in mouseUp.
		if (!TaxmeController.isGuiEditEnabled() || controls == null) {
			return;
		}
		for (Control control : controls) {
			// The data flag stops a control from getting a second listener when this method is
			// called again for the same control.
			if (control != null && !control.isDisposed() && control.getData(DATA_KEY_GUI_EDIT) == null) {
				control.setData(DATA_KEY_GUI_EDIT, Boolean.TRUE);
				control.addMouseListener(new GuiEditListener(item));
			}
		}
	}

	/**
	 * @return the expert form this composite lies on, or null
	 */
	private @Nullable ExpertFormDataPart getFormPart() {
		// The form is looked up on every release, not cached. The nearest ExpertFormDataPart above
		// is used, so nested composites also find it.
		for (org.eclipse.swt.widgets.Composite c = getParent(); c != null; c = c.getParent()) {
			if (c instanceof ExpertFormDataPart) {
				return (ExpertFormDataPart) c;
			}
		}
		return null;
	}

	/**
	 * Moves (or with Shift resizes) this composite by the distance the mouse was dragged and records
	 * the new position or size, in unzoomed form units.
	 */
	private final class GuiEditListener extends MouseAdapter {

		private final IItem item;

		private @Nullable Point start;

		GuiEditListener(IItem item) {
			this.item = item;
		}

		@Override
		public void mouseDown(MouseEvent ev) {
			// Only the first mouse button starts a drag. Any other button clears the start, so its
			// release does nothing.
			start = ev.button == 1 ? new Point(ev.x, ev.y) : null;
		}

		@Override
		public void mouseUp(MouseEvent ev) {
			ExpertFormDataPart form = getFormPart();
			// A click without movement changes nothing and records nothing.
			if (start == null || form == null || (ev.x == start.x && ev.y == start.y)) {
				return;
			}
			// The event coordinates are relative to the control that was pressed. The difference
			// between two of them is the same in the parent, so dx and dy move this composite
			// directly.
			int dx = ev.x - start.x;
			int dy = ev.y - start.y;
			// The start is cleared before the update, so a release without a new press is ignored.
			start = null;
			// Screen pixels are divided by the zoom to get unzoomed units. For example, at zoom
			// 1.5 a location of 150 px is recorded as 100.
			float zoom = form.getZoom();
			Rectangle old = getBounds();
			TaxmeController ctrl = TaxmeController.getInstance();
			GuiEditorEntry.Type type = getType();
			// The casts rely on getType, which returns OPTION only for an IValueItem. An option
			// item must also be an EValueItem, or the cast for base throws.
			String optionPosition = type == GuiEditorEntry.Type.OPTION
				? String.valueOf(((IValueItem) item).getOptionValue()) : null;
			// an option's position is relative to its value field, as in the model
			Point base = type == GuiEditorEntry.Type.OPTION ? new Point(((EValueItem) item).getItem().getX(zoom),
				((EValueItem) item).getItem().getY(zoom)) : new Point(0, 0);
			// the controller converts the new values to millimetres; the kept ones are passed in millimetres
			if ((ev.stateMask & SWT.SHIFT) != 0) {
				// Width and height never drop below 1, so dragging past the opposite edge cannot
				// give an empty or negative size.
				setSize(Math.max(1, old.width + dx), Math.max(1, old.height + dy));
				// getSize is read after setSize, so the recorded size is the clamped one that was
				// actually applied.
				ctrl.updateGuiWidthHeight(item.getUID(), form.getFormName(), type, getKey(), optionPosition,
					new Point2D.Float(ExpertDisplayUtil.toMMFloat((old.x - base.x) / zoom),
						ExpertDisplayUtil.toMMFloat((old.y - base.y) / zoom)), getSize().x / zoom, getSize().y / zoom);
			} else {
				setLocation(old.x + dx, old.y + dy);
				// getLocation is read after setLocation, so the recorded position is the one that
				// was applied.
				ctrl.updateGuiXY(item.getUID(), form.getFormName(), type, getKey(), optionPosition,
					(getLocation().x - base.x) / zoom, (getLocation().y - base.y) / zoom,
					new Point2D.Float(ExpertDisplayUtil.toMMFloat(old.width / zoom), ExpertDisplayUtil.toMMFloat(old.height / zoom)));
			}
		}

		private GuiEditorEntry.Type getType() {
			// Labels are tested first, so an item that is both a label and a value item counts as
			// a label.
			if (item instanceof ILabelItem) {
				return GuiEditorEntry.Type.LABEL;
			}
			// A value item counts as an option only when it carries an option value.
			if (item instanceof IValueItem && ((IValueItem) item).getOptionValue() != null) {
				return GuiEditorEntry.Type.OPTION;
			}
			return GuiEditorEntry.Type.VALUE;
		}

		/**
		 * Only expert items have a key; any other item gives null.
		 */
		private @Nullable String getKey() {
			if (item instanceof EValueItem) {
				return ((EValueItem) item).getItem().getDataModelKey();
			}
			if (item instanceof ELabelItem) {
				return ((ELabelItem) item).getItem().getKey();
			}
			return null;
		}
	}
}
