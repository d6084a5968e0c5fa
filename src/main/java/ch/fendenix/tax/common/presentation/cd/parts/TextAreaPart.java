/*
 * Shows one IValueItem inside a one-column grid composite, either as a bordered label or as a
 * multi-line wrapping text field, chosen by the item's style each time init runs. Switching modes
 * disposes the other widget, so focus and mouse listeners are stored here and attached again to
 * every new text widget. An inner listener trims keystrokes that break the item's regular
 * expression or maximum length. When the text loses focus, or on macOS when the window
 * deactivates, it passes the edited value to the item. That listener is disabled while the text is
 * filled from code, so setText neither trims nor updates.
 */
package ch.fendenix.tax.common.presentation.cd.parts;

import ch.fendenix.tax.common.presentation.cd.TaxmeConfig;
import ch.fendenix.tax.common.presentation.cd.TaxmeController;
import ch.fendenix.tax.common.presentation.cd.items.IValueItem;
import ch.fendenix.tax.common.presentation.cd.util.GuiUtil;
import ch.fendenix.tax.common.presentation.cd.util.OsSupport;
import ch.fendenix.tax.common.presentation.cd.util.ScrollingFocusListener;
import ch.fendenix.tax.common.presentation.cd.widgets.BorderedLabel;
import ch.fendenix.tax.common.presentation.cd.widgets.TaxmeCompositeValue;
import ch.fendenix.tax.common.presentation.cd.widgets.TaxmeText;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * Part to display Text or Label.
 *
 */
public class TextAreaPart extends TaxmeCompositeValue {

	/**
	 * Setting this tab list removes a read-only text from Tab traversal.
	 */
	private static final Control[] EMPTY_TAB_LIST = new Control[0];
	/**
	 * A single scrolling focus listener shared by all parts and attached to each new text widget.
	 */
	private static final ScrollingFocusListener focusListener = new ScrollingFocusListener();

	/**
	 * These four colours are used only by the PowerPC Mac OS X 10.3 branch of initText.
	 */
	private static final Color WHITE = GuiUtil.getColorRegistry().get(GuiUtil.COLOR_WHITE);
	private static final Color YELLOW = GuiUtil.getColorRegistry().get(GuiUtil.COLOR_YELLOW);
	private static final Color ORANGE = GuiUtil.getColorRegistry().get(GuiUtil.COLOR_ORANGE);
	private static final Color RED = GuiUtil.getColorRegistry().get(GuiUtil.COLOR_RED);

	/**
	 * After init at most one of text and label is non-null, because each init method disposes the
	 * other.
	 */
	private TaxmeText text;

	private BorderedLabel label;

	private final TextListener textListener = new TextListener();

	/**
	 * Compiled from regex; keeping the source string lets initText skip recompiling an unchanged
	 * expression.
	 */
	private Pattern pattern;

	private String regex;

	private IValueItem item;

	/**
	 * The rendered value last written into the text; handleEvent compares against it to decide
	 * whether the item needs updating.
	 */
	private String oldValue;

	private final List<FocusListener> focusListeners = new ArrayList<>();

	private final List<MouseListener> mouseListeners = new ArrayList<>();

	/**
	 * Margins and spacing are zero so the single child fills the part; init later casts this
	 * GridData and changes its spans.
	 */
	public TextAreaPart(final Composite parent) {
		super(parent, SWT.NONE);
		final GridLayout gl = new GridLayout(1, true);
		gl.horizontalSpacing = 0;
		gl.verticalSpacing = 0;
		gl.marginWidth = 0;
		gl.marginHeight = 0;
		setLayout(gl);
		final GridData gd = new GridData();
		gd.horizontalAlignment = GridData.FILL;
		gd.verticalAlignment = GridData.FILL;
		setLayoutData(gd);
	}

	@Override
	public void addFocusListener(final FocusListener listener) {
		// Focus listeners are not added to the composite itself, only stored and forwarded to the
		// text, so a label-mode part reports no focus events.
		this.focusListeners.add(listener);
		if (text != null) {
			text.addFocusListener(listener);
		}
	}

	@Override
	public void removeFocusListener(final FocusListener listener) {
		this.focusListeners.remove(listener);
		if (text != null) {
			text.removeFocusListener(listener);
		}
	}

	@Override
	public void addMouseListener(final MouseListener listener) {
		// Mouse listeners go on both the composite and the text, so clicks reach them in label
		// mode too.
		super.addMouseListener(listener);
		this.mouseListeners.add(listener);
		if (text != null) {
			text.addMouseListener(listener);
		}
	}

	@Override
	public void removeMouseListener(final MouseListener listener) {
		super.removeMouseListener(listener);
		this.mouseListeners.remove(listener);
		if (text != null) {
			text.removeMouseListener(listener);
		}
	}

	private void initText() {
		final boolean border = this.item.hasBorder();
		if (label != null) {
			label.dispose();
			label = null;
		}
		// Prüfe ob Border verwendet werden soll
		if (text != null) {
			// SWT style bits are fixed at creation, so a changed border setting forces the text to
			// be rebuilt.
			final boolean hasBorder = (text.getStyle() & SWT.BORDER) != 0;
			if (border != hasBorder) {
				text.dispose();
				text = null;
			}
		}
		if (text == null) {
			int align = SWT.LEFT;
			// Alignment is read only when the widget is created; any value other than "right" or
			// "center", including null, gives left alignment.
			if ("right".equals(item.getAlign())) { //$NON-NLS-N$
				align = SWT.RIGHT;
			} else if ("center".equals(item.getAlign())) { //$NON-NLS-N$
				align = SWT.CENTER;
			}
			text =
				new TaxmeText(this,
					SWT.WRAP | SWT.MULTI | (border ? SWT.BORDER : SWT.NONE) | align);
			text.setLayoutData(new GridData(GridData.FILL_BOTH));
			text.addTraverseListener(new TraverseListener() {

				@Override
				public void keyTraversed(final TraverseEvent e) {
					// A multi-line text would otherwise keep Tab as input; forcing doit lets Tab
					// and Shift+Tab move focus.
					if ((e.detail == SWT.TRAVERSE_TAB_NEXT) || (e.detail == SWT.TRAVERSE_TAB_PREVIOUS)) {
						e.doit = true;
					}
				}

			});
			text.addFocusListener(focusListener);

			text.addFocusListener(this.textListener);
			text.addModifyListener(this.textListener);
			for (final FocusListener li : focusListeners) {
				text.addFocusListener(li);
			}
			for (final MouseListener li : mouseListeners) {
				text.addMouseListener(li);
			}

			if (OsSupport.isMacOs()) {
				text.addListener(SWT.Deactivate, this.textListener);
			}
		}
		// Disabled before setText so the programmatic value is neither trimmed nor sent back to
		// the item. It is re-enabled only for an editable item, so read-only text never commits
		// changes.
		this.textListener.setEnabled(false);
		oldValue = item.getRenderedValue();
		text.setText(oldValue);

		// On this platform the background is forced to white and the item's yellow or red
		// background is shown as orange or red foreground text.
		if (OsSupport.isMacOsPpc() && OsSupport.getVersion().startsWith("10.3")) {
			/** Workaround for ppc mac osx 10.3.* */
			text.setBackground(WHITE);
			if (YELLOW.equals(this.item.getBackgroundColor())) {
				text.setForeground(ORANGE);
			} else if (RED.equals(this.item.getBackgroundColor())) {
				text.setForeground(RED);
			} else {
				text.setForeground(this.item.getForegroundColor());
			}
		} else {
			text.setBackground(item.getBackgroundColor());
			text.setForeground(item.getForegroundColor());
		}
		text.setFont(this.item.getFont());
		// Im Modus VIEW Text readonly darstellen
		if (item.getStyle() != IValueItem.STYLE_ENABLED) {
			// Without a foreground colour a read-only text is fully disabled. Otherwise it stays
			// editable only when focus on read-only fields is configured, though typed changes
			// there are neither checked nor committed.
			if (item.getForegroundColor() == null) {
				text.setEnabled(false);
			}
			if (!doSetFocusOnReadonlyFields()) {
				text.setEditable(false);
			} else {
				text.setEditable(true);
			}
			if (getTabList().length > 0) {
				if (!doSetFocusOnReadonlyFields()) {
					setTabList(EMPTY_TAB_LIST);
				}
			}
		}
		else {
			text.setEnabled(true);
			text.setEditable(true);
			// A null expression clears the pattern. Pattern.compile throws PatternSyntaxException
			// for an invalid one, leaving regex unchanged.
			final String newRegex = item.getRegularExpression();
			if (newRegex == null) {
				pattern = null;
			} else if (!newRegex.equals(regex)) {
				pattern = Pattern.compile(newRegex);
			}
			regex = newRegex;
			this.textListener.setEnabled(true);
			// An empty tab list, as left by a read-only init, is restored to contain the text.
			if (getTabList().length == 0) {
				setTabList(new Control[] { text });
			}
		}
	}

	/**
	 * The label is reused when it exists, so a changed alignment takes effect only after the label
	 * is recreated.
	 */
	private void initLabel() {
		if (this.text != null) {
			this.text.dispose();
			this.text = null;
		}
		if (this.label == null) {
			int align = SWT.LEFT;
			if ("right".equals(item.getAlign())) { //$NON-NLS-N$
				align = SWT.RIGHT;
			} else if ("center".equals(item.getAlign())) { //$NON-NLS-N$
				align = SWT.CENTER;
			}
			this.label = new BorderedLabel(this, SWT.NONE | align);
			this.label.setLayoutData(new GridData(GridData.FILL_BOTH));
		}
		this.label.setFont(item.getFont());
		this.label.setText(item.getRenderedValue());

		this.label.setBackground(item.getBackgroundColor());
		this.label.setForeground(item.getForegroundColor());
	}

	@Override
	public void init(final IValueItem item) {
		this.item = item;
		// Relies on the GridData set in the constructor; a different layout data type would fail
		// this cast.
		final GridData gd = (GridData) getLayoutData();
		gd.horizontalSpan = item.getColspan();
		gd.verticalSpan = item.getRowspan();
		setLayoutData(gd);
		// STYLE_LABEL: als Label darstellen
		if (item.getStyle() == IValueItem.STYLE_LABEL) {
			initLabel();
		} else {
			initText();
		}
		// The composite shows light grey behind items that have a background colour; null restores
		// the default.
		if (item.getBackgroundColor() != null) {
			setBackground(GuiUtil.getColorRegistry().get(GuiUtil.COLOR_GREY_LIGHT));
		} else {
			setBackground(null);
		}
		// Needed because a child may just have been created or disposed.
		layout();
	}

	/**
	 * Requires the config flag, then either the item's short-help key in the controller mapping or
	 * "ToolsEnabled" parsing as true; Boolean.valueOf yields false for null or anything but "true"
	 * in any case.
	 */
	private boolean doSetFocusOnReadonlyFields() {
		final boolean setFocus = TaxmeConfig.getBoolean("set.focus.on.readonly.fields");
		if (setFocus) {
			final boolean toolsEnabled = Boolean.valueOf(TaxmeConfig.getString("ToolsEnabled"));
			return TaxmeController.getInstance().getShortHelpMapping().contains(item.getShortHelpKey()) || toolsEnabled;
		}

		return false;
	}

	@Override
	public boolean setFocus() {
		// Labels and read-only text without the focus option refuse focus and return false.
		if (text != null && (text.getEditable() || doSetFocusOnReadonlyFields())) {
			return text.setFocus();
		} else {
			return false;
		}
	}

	/**
	 * One instance per part, reused across rebuilt text widgets; the enabled flag gates both
	 * trimming and committing.
	 */
	private class TextListener implements ModifyListener, FocusListener, Listener {

		private boolean enabled = false;

		public void setEnabled(final boolean enabled) {
			this.enabled = enabled;
		}

		@Override
		public void modifyText(final ModifyEvent event) {
			if (!enabled) {
				return;
			}
			supportEntry(event);
		}

		@Override
		public void focusGained(final FocusEvent ev) {
			// Selecting everything on focus lets typing replace the old value. This runs even
			// while the listener is disabled.
			text.selectAll();
		}

		@Override
		public void focusLost(final FocusEvent ev) {
			// The event argument is unused by handleEvent, so null is passed.
			handleEvent(null);
		}

		@Override
		public void handleEvent(final Event ev) {
			if (!enabled) {
				return;
			}
			final String newValue = text.getText();
			// Der eindeutigste Check ist hier, ob ein anderer Wert vorliegt
			if (!newValue.equals(oldValue) // neuer Wert
					|| (item.isValidateIfLeftEmpty() && item.getState() == 3)) { // Validierung gefordert
				// Disabling before update keeps events raised during the update from committing
				// again; the flag stays off until initText next runs for an editable item.
				enabled = false;
				item.update(newValue);
			}
			// Wir mssen den Text wieder neu einlesen, da dieser bei einer
			// Validierungsmeldung nicht mehr dem uns bekannten entspricht
			if (text == null || text.isDisposed()) {
				// Dieser Fall kann eintreten, wenn die item.update Methode eine Neudarstellung des
				// Bildschirminhalts bewirkt.
			} else {
				text.getText();
				// Puts the caret at the start of the possibly rewritten text.
				text.setSelection(0);
			}
		}

		/**
		 * Entfernt das zuletzt eingegebene Zeichen, wenn der Text nicht zum Pattern passt oder zu lang ist.
		 *
		 * @param event
		 */
		private void supportEntry(final ModifyEvent event) {
			boolean matches = true;
			// Ermitteln wo der Eintrag beginnt
			final TaxmeText textPart = (TaxmeText) event.getSource();
			// The character just typed is taken to be the one before the caret, so a paste of
			// several characters loses only its last character.
			final int position = textPart.getCaretPosition();
			// Wenn wir am Anfang des Textes sind brauchen wir nichts zu machen
			if (position <= 0) {
				return;
			}
			// Herausfinden ob der neue Text zum Pattern passt
			final String text = textPart.getText();
			if (pattern != null) {
				final Matcher m = pattern.matcher(text);
				matches = m.matches();
			}
			// Falls nicht muss der letzte Eintrag geloescht werden
			if (!matches || item.calcLength(text) > item.getMaxLength()) {
				final String shortenedText =
					textPart.getText().substring(0, position - 1)
						+ textPart.getText().substring(position);
				textPart.setText(shortenedText);
				textPart.setSelection(position - 1);
			}
		}
	}
	
	@Override
	public void makeGuiEditable() {
		// Whichever of text and label is not in use is passed as null.
		super.makeGuiEditable(item, text, label);
	}
}
