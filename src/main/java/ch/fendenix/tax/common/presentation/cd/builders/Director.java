package ch.fendenix.tax.common.presentation.cd.builders;

/**
 * Runs a builder on a holder: {@link #init(IControlBuilder, ControlPanelHolder)} then
 * {@link #createControl()}. Builders run nested (a section inside a form, a table inside a form),
 * so the director passes the holder on at once and keeps nothing beyond one call pair.
 */
public class Director {

	private IControlBuilder builder;

	/**
	 * @param builder the builder to run
	 * @param holder parent, reuse util and zoom for the builder
	 */
	public void init(IControlBuilder builder, ControlPanelHolder holder) {
		this.builder = builder;
		// The holder is handed over at once, so the builder is ready before createControl.
		builder.setControlPanelHolder(holder);
	}

	/**
	 * Builds the control of the builder given to the last init.
	 */
	public void createControl() {
		IControlBuilder current = builder;
		// Cleared before building. A second createControl without a new init fails with a
		// NullPointerException.
		builder = null;
		current.createControl();
	}
}
