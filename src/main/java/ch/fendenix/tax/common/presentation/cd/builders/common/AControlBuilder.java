package ch.fendenix.tax.common.presentation.cd.builders.common;

import ch.fendenix.tax.common.presentation.cd.builders.ControlPanelHolder;
import ch.fendenix.tax.common.presentation.cd.builders.IControlBuilder;
import ch.fendenix.tax.common.presentation.cd.util.ControlReuseUtil;

import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Base of the builders: holds the parent, the reuse util and the zoom handed over by the director.
 */
public abstract class AControlBuilder implements IControlBuilder {

	/** Parent of the control to build. */
	protected Composite parent;

	/** Reuse util of the parent; started by the owner of the parent. */
	protected ControlReuseUtil controlReuseUtil;

	/** Zoom of positions and sizes of the form. */
	protected float zoom = 1.0f;

	@Override
	public void setControlPanelHolder(ControlPanelHolder holder) {
		// Overwritten on every handover, so a builder that is run again builds on the latest
		// parent, reuse util and zoom.
		this.parent = holder.getParent();
		this.controlReuseUtil = holder.getControlReuseUtil();
		this.zoom = holder.getZoom();
	}

	@Override
	public abstract void createControl();

	@Override
	public abstract @Nullable Control getControl();

	/**
	 * @return null: the control takes no part in the tab order of an expert form
	 */
	@Override
	public @Nullable List<? extends Control> getTabOrder() {
		// The default for builders that do not override it. Builders that take part in the tab
		// order override it.
		return null;
	}
}
