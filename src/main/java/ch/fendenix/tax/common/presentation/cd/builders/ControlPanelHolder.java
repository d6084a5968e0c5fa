package ch.fendenix.tax.common.presentation.cd.builders;

import ch.fendenix.tax.common.presentation.cd.util.ControlReuseUtil;

import org.eclipse.swt.widgets.Composite;

/**
 * Where builders build: the parent composite, the reuse util of that parent and the zoom of the
 * form (1 unless given).
 */
public class ControlPanelHolder {

	private final Composite parent;

	private final ControlReuseUtil controlReuseUtil;

	/**
	 * Factor for the positions and sizes of the items; 1 keeps them as given.
	 */
	private final float zoom;

	/**
	 * @param parent parent of the controls
	 * @param controlReuseUtil reuse util of the parent
	 */
	public ControlPanelHolder(Composite parent, ControlReuseUtil controlReuseUtil) {
		// Zoom 1: positions and sizes are used unscaled.
		this(parent, controlReuseUtil, 1.0f);
	}

	/**
	 * @param parent parent of the controls
	 * @param controlReuseUtil reuse util of the parent
	 * @param zoom zoom of the positions and sizes of the items
	 */
	public ControlPanelHolder(Composite parent, ControlReuseUtil controlReuseUtil, float zoom) {
		this.parent = parent;
		this.controlReuseUtil = controlReuseUtil;
		this.zoom = zoom;
	}

	public Composite getParent() {
		return parent;
	}

	public ControlReuseUtil getControlReuseUtil() {
		return controlReuseUtil;
	}

	public float getZoom() {
		return zoom;
	}
}
