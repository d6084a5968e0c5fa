package ch.fendenix.tax.common.presentation.cd.parts;

import ch.fendenix.tax.common.presentation.cd.util.GuiUtil;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * Shows the focused field of an expert form in the focus colour and gives it back its colour when
 * the focus leaves, unless the field was redrawn with another colour meanwhile.
 */
public class HighlightFocusElementListener implements FocusListener {

	/** Data key under which the colour before the focus is kept on the control. */
	private static final String DATA_KEY_BACKGROUND = "highlightFocus.background";

	@Override
	public void focusGained(FocusEvent ev) {
		if (ev.widget instanceof Control && !ev.widget.isDisposed()) {
			Control control = (Control) ev.widget;
			// a check or radio button with a background of its own hides its mark (GTK), so it keeps its colour
			if (control instanceof Button && (control.getStyle() & (SWT.CHECK | SWT.RADIO)) != 0) {
				return;
			}
			Color focus = GuiUtil.getColorRegistry().get(GuiUtil.COLOR_INPUT_FOCUS);
			// Skipped when the control already has the focus colour, so that a second focus event
			// does not store the focus colour as the original.
			if (!focus.equals(control.getBackground())) {
				control.setData(DATA_KEY_BACKGROUND, control.getBackground());
				control.setBackground(focus);
			}
		}
	}

	@Override
	public void focusLost(FocusEvent ev) {
		if (ev.widget instanceof Control && !ev.widget.isDisposed()) {
			Control control = (Control) ev.widget;
			Color focus = GuiUtil.getColorRegistry().get(GuiUtil.COLOR_INPUT_FOCUS);
			Object before = control.getData(DATA_KEY_BACKGROUND);
			// The colour is restored only if the background is still the focus colour; a field
			// redrawn meanwhile keeps its new colour.
			if (before instanceof Color && focus.equals(control.getBackground())) {
				control.setBackground((Color) before);
			}
			// Always cleared, so a stale colour cannot be restored at a later focus loss.
			control.setData(DATA_KEY_BACKGROUND, null);
		}
	}
}
