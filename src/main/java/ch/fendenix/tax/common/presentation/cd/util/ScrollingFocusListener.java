package ch.fendenix.tax.common.presentation.cd.util;

import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Scrolls a field into view when it gets the focus. Stateless, so one instance serves all fields.
 */
public class ScrollingFocusListener extends FocusAdapter {

	@Override
	public void focusGained(final FocusEvent ev) {
		if (!(ev.widget instanceof Control)) {
			return;
		}
		Control control = (Control) ev.widget;
		Rectangle rect = control.getBounds();

		// Add up the locations of the containers until the content of a ScrolledComposite is
		// reached; the rectangle is then relative to the scrolled content.
		ScrolledComposite sc = null;
		// The loop stops at the first ScrolledComposite. If there is none, sc stays null and is
		// passed on as null, with the offsets of all ancestors added up.
		for (Composite c = control.getParent(); (c != null) && (sc == null); c = c.getParent()) {
			Composite parent = c.getParent();
			// The child of the ScrolledComposite is the scrolled content itself, so its location,
			// which moves with scrolling, is not added to the rectangle.
			if (parent instanceof ScrolledComposite) {
				sc = (ScrolledComposite) parent;
			} else {
				Point loc = c.getLocation();
				rect.x += loc.x;
				rect.y += loc.y;
			}
		}
		GuiUtil.scrollToVisible(sc, rect);
	}
}
