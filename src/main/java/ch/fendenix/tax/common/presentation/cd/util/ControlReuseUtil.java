/*
 * Keeps SWT widgets keyed by DisplayItemUniqueID so that one refresh cycle can reuse those built
 * in the previous one. A cycle must run start(), then the get and add calls in display order, then
 * end(). start() moves last cycle's map into prevControls. get claims an entry into newControls
 * and disposes every older entry ahead of it, and the add methods record new entries and place new
 * controls before the next old control still waiting. end() disposes whatever was not claimed.
 */
package ch.fendenix.tax.common.presentation.cd.util;

import ch.fendenix.tax.common.engine.wizarddisplay.DisplayItemUniqueID;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.swt.custom.ControlEditor;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Widget;

/**
 * Logic which provides recycling of controls across several refresh cycles.
 *
 */
public final class ControlReuseUtil {

	/**
	 * Entries recorded during the current cycle, kept in insertion order, which matches display
	 * order.
	 */
	private LinkedHashMap<DisplayItemUniqueID, Object> newControls = new LinkedHashMap<>();
	/**
	 * Stays null until the first start(), so get, add or end before that would fail.
	 */
	private LinkedHashMap<DisplayItemUniqueID, Object> prevControls = null;

	public void start() {
		prevControls = newControls;
		newControls = new LinkedHashMap<>();
	}

	public void end() {
		// Dispose all remaining (unused) controls (typically we are here if we display fewer
		//edit controls than on the last refresh cycle).
		for (Map.Entry<DisplayItemUniqueID, Object> me : prevControls.entrySet()) {
			// These entries were not claimed by any get during this cycle.
			dispose(me.getValue());
		}
		prevControls.clear();
	}

	private void dispose(Object obj) {
		// Control is tested before Widget because every Control is also a Widget and needs the
		// layout-data step; ControlEditor is not a Widget.
		if (obj instanceof Control) {
			final Control c = (Control) obj;
			if (!c.isDisposed()) {
				// Setting exclude makes GridLayout leave the control out, so it takes up no space
				// in a later layout pass.
				if (c.getLayoutData() instanceof GridData) {
					((GridData) c.getLayoutData()).exclude = true;
				}
				c.dispose();
			}
		} else if (obj instanceof Widget) {
			final Widget c = (Widget) obj;
			if (!c.isDisposed()) {
				c.dispose();
			}
		} else if (obj instanceof ControlEditor) {
			final ControlEditor c = (ControlEditor) obj;
			c.dispose();
		} else if (obj instanceof CompositeAndControlReuseUtil) {
			final CompositeAndControlReuseUtil c = (CompositeAndControlReuseUtil) obj;
			// Disposing the composite disposes its child controls too, under SWT's parent-child
			// rules.
			dispose(c.composite);
		} else {
			// With assertions off, an entry of any other type is dropped without being disposed.
			assert false : "Unknown component type: " + obj.getClass();
		}
	}

	public Control getControl(DisplayItemUniqueID uid) {
		final Object result = get(uid);
		// The entry has already been moved to newControls, even when its type does not match and
		// null is returned.
		return result instanceof Control ? (Control) result : null;
	}

	public Widget getWidget(DisplayItemUniqueID uid) {
		final Object result = get(uid);
		// Since every Control is a Widget, this also returns Controls.
		return result instanceof Widget ? (Widget) result : null;
	}

	public ControlEditor getControlEditor(DisplayItemUniqueID uid) {
		final Object result = get(uid);
		return result instanceof ControlEditor ? (ControlEditor) result : null;
	}

	public CompositeAndControlReuseUtil getCompositeAndControlReuseUtil(DisplayItemUniqueID uid) {
		final Object result = get(uid);
		return result instanceof CompositeAndControlReuseUtil ? (CompositeAndControlReuseUtil) result : null;
	}

	/**
	 * @return null if no suitable Control found
	 */
	private Object get(DisplayItemUniqueID uid) {
		// The quick check keeps an unknown uid from disposing anything.
		if (!prevControls.containsKey(uid)) {
			return null;
		}

		//find UID
		final Iterator<Map.Entry<DisplayItemUniqueID, Object>> i = prevControls.entrySet().iterator();
		while (i.hasNext()) {
			final Map.Entry<DisplayItemUniqueID, Object> me = i.next();
			if (me.getKey().equals(uid)) {
				i.remove();
				newControls.put(me.getKey(), me.getValue());
				return me.getValue();
			}

			i.remove();

			//Dispose all controls before the requested one, they are not reused in this refresh.
			dispose(me.getValue());

		}

		return null;
	}

	public void addControl(DisplayItemUniqueID uid, Control control) {
		// Only addControl rejects a null uid.
		if (uid == null) {
			throw new NullPointerException("uid must not be null. control:" + control);
		}
		// The new control is first moved in the parent's child order and then recorded.
		moveAboveNextControl(control);
		newControls.put(uid, control);
	}

	public void addWidget(DisplayItemUniqueID uid, Widget control) {
		newControls.put(uid, control);
	}

	public void addControlEditor(DisplayItemUniqueID uid, ControlEditor control) {
		newControls.put(uid, control);
	}

	public CompositeAndControlReuseUtil addComposite(DisplayItemUniqueID uid, Composite composite,
			ControlReuseUtil controlReuseUtil) {
		moveAboveNextControl(composite);
		final CompositeAndControlReuseUtil cacru = new CompositeAndControlReuseUtil(composite, controlReuseUtil);
		newControls.put(uid, cacru);
		return cacru;
	}

	private void moveAboveNextControl(Control control) {
		// The first remaining previous entry is the next old control that could still be reused.
		// If none remain, the new control keeps its default position.
		if (!prevControls.isEmpty()) {
			final Map.Entry<DisplayItemUniqueID, Object> me = prevControls.entrySet().iterator().next();
			// Only composites and controls are used as anchors; widgets and editors are skipped.
			if (me.getValue() instanceof CompositeAndControlReuseUtil) {
				final CompositeAndControlReuseUtil cacru = (CompositeAndControlReuseUtil) me.getValue();
				control.moveAbove(cacru.getComposite());
			} else if (me.getValue() instanceof Control) {
				control.moveAbove((Control) me.getValue());
			}
		}
	}

	/**
	 * Pairs a nested composite with the reuse util for its children, so both are stored as one
	 * entry.
	 */
	public static final class CompositeAndControlReuseUtil {

		private final Composite composite;

		private final ControlReuseUtil controlReuseUtil;

		/**
		 * Private, so instances come only from addComposite.
		 */
		private CompositeAndControlReuseUtil(Composite composite, ControlReuseUtil controlReuseUtil) {
			super();
			this.composite = composite;
			this.controlReuseUtil = controlReuseUtil;
		}

		public Composite getComposite() {
			return composite;
		}

		public ControlReuseUtil getControlReuseUtil() {
			return controlReuseUtil;
		}

	}
}
