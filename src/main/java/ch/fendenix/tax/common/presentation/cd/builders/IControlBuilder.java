package ch.fendenix.tax.common.presentation.cd.builders;

import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.eclipse.swt.widgets.Control;

/**
 * Builds (or reuses) the control of one display item; run through a {@link Director}, which hands
 * over the parent, the control reuse util and the zoom first.
 */
public interface IControlBuilder {

	/**
	 * Receives where and how to build, before {@link #createControl()}.
	 *
	 * @param holder parent, control reuse util and zoom
	 */
	void setControlPanelHolder(ControlPanelHolder holder);

	/**
	 * Builds the control, or updates a reused one.
	 */
	void createControl();

	/**
	 * @return the control built by the last {@link #createControl()}, may be null
	 */
	@Nullable Control getControl();

	/**
	 * @return the controls to add to the tab order, in order, or null for none
	 */
	@Nullable List<? extends Control> getTabOrder();
}
