/*
 * Shows one IValueItem either as a read-only BorderedLabel (for STYLE_LABEL) or as a single-line
 * TaxmeText, and init rebuilds that child from the item's style, border, alignment, colours and
 * font. Focus and mouse listeners registered on the part are remembered, so they can be attached
 * again whenever a new text widget is created. The inner TextListener removes a typed character
 * when the text no longer matches the item's regex or exceeds its maximum length. It also hands
 * the value to item.update when focus is lost, or when the shell deactivates on macOS. For
 * dynamic-width items it grows the part to fit the typed text and later restores the recorded size
 * and location.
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

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TextPart extends TaxmeCompositeValue {

	/**
	 * Assigned as the tab list of a read-only part so that Tab skips it and it only gets focus by
	 * mouse click.
	 */
	private static final Control[] EMPTY_TAB_LIST = new Control[0];

	private static final Logger LOG = LoggerFactory.getLogger(TextPart.class);

	private static final ScrollingFocusListener FOCUS_LISTENER = new ScrollingFocusListener();

	private static final Color WHITE = GuiUtil.getColorRegistry().get(GuiUtil.COLOR_WHITE);

	private static final Color YELLOW = GuiUtil.getColorRegistry().get(GuiUtil.COLOR_YELLOW);

	private static final Color ORANGE = GuiUtil.getColorRegistry().get(GuiUtil.COLOR_ORANGE);

	private static final Color RED = GuiUtil.getColorRegistry().get(GuiUtil.COLOR_RED);

	/**
	 * Non-null only while the part is grown. The first growth in adjustToTextWidth records it,
	 * resetWidthAndLocation clears it, and init also clears it.
	 */
	private Point originalSize = null;

	private Point originalLocation = null;

	private TaxmeText text = null;

	private BorderedLabel label = null;

	private final TextListener textListener = new TextListener();

	/**
	 * Compiled from regex. The string is kept so that an unchanged expression is not compiled
	 * again.
	 */
	private Pattern pattern = null;

	private String regex = null;

	private IValueItem item = null;

	/**
	 * Rendered value loaded into the text. handleEvent compares the typed text with it to decide
	 * whether to commit.
	 */
	private String oldValue = null;

	/**
	 * Kept so that initText can attach these listeners to a replacement text widget.
	 */
	private final List<FocusListener> focusListeners = new ArrayList<>();

	private final List<MouseListener> mouseListeners = new ArrayList<>();

	/**
	 * Constructor for TextPart.
	 * @param parent Composite
	 */
	public TextPart(Composite parent) {
		super(parent, SWT.NONE);

		// One column with no spacing or margins, so the single child fills the whole part.
		GridLayout gl = new GridLayout(1, true);
		gl.horizontalSpacing = 0;
		gl.verticalSpacing = 0;
		gl.marginWidth = 0;
		gl.marginHeight = 0;
		this.setLayout(gl);

		GridData gd = new GridData();
		gd.horizontalAlignment = SWT.FILL;
		gd.verticalAlignment = SWT.FILL;
		this.setLayoutData(gd);
	}

	@Override
	public void addFocusListener(FocusListener listener) {
		// Unlike mouse listeners, focus listeners are not added to the composite itself, so they
		// only see focus events of the inner text.
		this.focusListeners.add(listener);
		if (this.text != null) {
			this.text.addFocusListener(listener);
		}
	}

	@Override
	public void removeFocusListener(FocusListener listener) {
		this.focusListeners.remove(listener);
		if (this.text != null) {
			this.text.removeFocusListener(listener);
		}
	}

	@Override
	public void addMouseListener(MouseListener listener) {
		// Added to both the composite and the text, so clicks on either one reach the listener.
		super.addMouseListener(listener);
		this.mouseListeners.add(listener);
		if (this.text != null) {
			this.text.addMouseListener(listener);
		}
	}

	@Override
	public void removeMouseListener(MouseListener listener) {
		super.removeMouseListener(listener);
		this.mouseListeners.remove(listener);
		if (this.text != null) {
			this.text.removeMouseListener(listener);
		}
	}

	private void initText() {
		boolean border = this.item.hasBorder();

		if (this.label != null) {
			this.label.dispose();
			this.label = null;
		}

		if (this.text != null) {
			// The border is an SWT style bit that is fixed at construction, so a changed border
			// flag forces a new widget.
			boolean hasBorder = (this.text.getStyle() & SWT.BORDER) != 0;
			if (border != hasBorder) {
				this.text.dispose();
				this.text = null;
			}
		}

		if (this.text == null) {

			// "right" maps to TRAIL and "center" to CENTER. Any other value, including null, stays
			// LEAD.
			int align = SWT.LEAD;
			if ("right".equals(this.item.getAlign())) {
				align = SWT.TRAIL;
			} else if ("center".equals(this.item.getAlign())) {
				align = SWT.CENTER;
			}
			this.text = new TaxmeText(this, SWT.SINGLE | (border ? SWT.BORDER : SWT.NONE) | align);
			this.text.addFocusListener(FOCUS_LISTENER);
			this.text.setLayoutData(new GridData(GridData.FILL_BOTH));
			this.text.addModifyListener(this.textListener);
			this.text.addFocusListener(this.textListener);
			for (FocusListener li : this.focusListeners) {
				this.text.addFocusListener(li);
			}

			for (MouseListener li : this.mouseListeners) {
				this.text.addMouseListener(li);
			}

			// On macOS, deactivating the shell also commits the value through handleEvent.
			if (OsSupport.isMacOs()) {
				this.text.addListener(SWT.Deactivate, this.textListener);
			}
		}

		// Setting the text below fires modifyText. The listener is kept off so that loading the
		// item's value is neither shortened nor committed. setStyleInternal switches it back on
		// only for the editable STYLE_ENABLED.
		this.textListener.setEnabled(false);

		this.oldValue = this.item.getRenderedValue();
		this.text.setText(this.oldValue);
		this.text.setBackground(this.item.getBackgroundColor());
		this.text.setForeground(this.item.getForegroundColor());
		this.text.setFont(this.item.getFont());

		setStyleInternal(this.item.getStyle());
	}

	private void setStyleInternal(int style) {
		if (this.text == null) {
			return;
		}

		// Start disabled and non-editable with the listener off, then enable only what this style
		// allows.
		this.text.setEnabled(false);
		this.text.setEditable(false);
		this.textListener.setEnabled(false);

		if (style == IValueItem.STYLE_ENABLED) {
			this.text.setEnabled(true);
			this.text.setEditable(true);
			this.textListener.setEnabled(true);
			// A null regex clears the pattern. A changed one is recompiled, and an unchanged one
			// keeps the existing Pattern.
			String newRegex = this.item.getRegularExpression();
			if (newRegex == null) {
				this.pattern = null;
			} else if (!newRegex.equals(this.regex)) {
				this.pattern = Pattern.compile(newRegex);
			}
			this.regex = newRegex;
			// The text is added only when the tab list is empty, which makes an editable part
			// reachable by Tab without replacing a tab list set elsewhere.
			if (getTabList().length == 0) {
				setTabList(new Control[] { this.text });
			}
		} else {
			// A foreground colour enables the widget but leaves it non-editable, unless the
			// read-only focus rule below allows editing.
			if (this.item.getForegroundColor() != null) {
				this.text.setEnabled(true);
			}

			if (doSetFocusOnReadonlyFields()) {
				this.text.setEditable(true);
			}

			// Each TextPart has a tabList in an initial state
			// and gets the responsibility to keep this tabList.
			// A TextPart with a tablist containing controlls
			// is regarded as a Part which will be focused via the tab functionality.
			// A TextPart without a tabList only gets focused via a mouseclick.
			if (getTabList().length > 0 && !doSetFocusOnReadonlyFields()) {
				this.setTabList(EMPTY_TAB_LIST);
			}
		}
	}

	/**
	 * Disposes any text first, so exactly one of text and label exists after init.
	 */
	private void initLabel() {
		if (this.text != null) {
			this.text.dispose();
			this.text = null;
		}

		if (this.label == null) {

			int align = SWT.LEAD;
			if ("right".equals(this.item.getAlign())) {
				align = SWT.TRAIL;
			} else if ("center".equals(this.item.getAlign())) {
				align = SWT.CENTER;
			}
			this.label = new BorderedLabel(this, align);
			this.label.setLayoutData(new GridData(GridData.FILL_BOTH));
		}
		this.label.setFont(this.item.getFont());
		this.label.setText(this.item.getRenderedValue());
		this.label.setBackground(this.item.getBackgroundColor());
		this.label.setForeground(this.item.getForegroundColor());
	}

	@Override
	public void init(IValueItem item) {
		this.item = item;
		this.originalSize = null;

		// The cast relies on the GridData set in the constructor.
		GridData gd = (GridData) getLayoutData();
		gd.horizontalSpan = item.getColspan();
		gd.verticalSpan = item.getRowspan();
		setLayoutData(gd);

		// STYLE_LABEL is shown as a label, so any text widget is disposed. All other styles use
		// a text.
		if (item.getStyle() == IValueItem.STYLE_LABEL) {
			initLabel();
		} else {
			initText();
		}

		// An item with its own background gets a light-grey part behind the widget. A null
		// background makes SWT use its default.
		if (item.getBackgroundColor() != null) {
			setBackground(GuiUtil.getColorRegistry().get(GuiUtil.COLOR_GREY_LIGHT));
		} else {
			setBackground(null);
		}

		layout();
	}

	/**
	 * Reads the configuration on every call. It is true only when "set.focus.on.readonly.fields"
	 * is set and either the item's short-help key is in the controller's mapping or "ToolsEnabled"
	 * parses as true (case-insensitive).
	 */
	private boolean doSetFocusOnReadonlyFields() {
		boolean setFocus = TaxmeConfig.getBoolean("set.focus.on.readonly.fields");
		if (setFocus) {
			boolean toolsEnabled = Boolean.valueOf(TaxmeConfig.getString("ToolsEnabled"));
			return TaxmeController.getInstance().getShortHelpMapping().contains(this.item.getShortHelpKey())
					|| toolsEnabled;
		}
		return false;
	}

	@Override
	public boolean setFocus() {
		try {
			// && binds tighter than ||, so focus is refused when there is no text, or when the
			// text is read-only and read-only focus is not allowed.
			if (this.text == null || !this.text.getEditable() && !doSetFocusOnReadonlyFields()) {
				return false;
			}
			return this.text.setFocus();
		} catch (SWTException e) {
			LOG.warn("Exception in setting focus", e);
			return false;
		}
	}

	private void adjustToTextWidth() {
		if (this.text == null) {
			return;
		}
		int textWidth = getTextWidth();
		// After a first growth, the comparison uses the recorded original width rather than the
		// grown one. For example, with a 100 px part and a 1 px border, the content width is
		// 100-12=88. Text measuring 120 px is wider, so the part grows.
		int origWidth = this.originalSize == null ? getSize().x : this.originalSize.x;
		int contentWidth = origWidth - (2 * this.text.getBorderWidth() + 10);
		if (contentWidth < textWidth) {
			// The first growth records the size and location that resetWidthAndLocation later
			// restores.
			if (this.originalSize == null) {
				this.originalSize = getSize();
			}
			if (this.originalLocation == null) {
				this.originalLocation = getLocation();
			}
			// With the text widget 100 px wide, width is 88 and diff is 120-88=32, so setNewSize
			// aims for 132 px.
			int width = this.text.getSize().x - (2 * this.text.getBorderWidth() + 10);
			int diff = textWidth - width;

			setNewSize(diff);
			setNewLocation(diff);

			// moveAbove(null) raises the part above its siblings so the grown part draws over
			// them. The parent's tab list is saved and restored so that the reordering cannot
			// change the Tab order.
			Control[] tabList = getParent().getTabList();
			moveAbove(null);
			getParent().setTabList(tabList);

		} else {
			resetWidthAndLocation();
		}
	}

	/**
	 * The grown width is capped. A right-aligned part grows leftwards, up to its current right
	 * edge. Any other part grows rightwards, up to the parent's right edge. For example, with a
	 * 500 px parent, x=300 and width 100, the right-aligned cap is 500-100=400 and the
	 * left-aligned cap is 200.
	 */
	private void setNewSize(int diff) {
		int size = this.getSize().x;
		size += diff;

		if (LOG.isDebugEnabled()) {
			LOG.debug("Feld um " + diff + " gewachsen auf " + size);
		}

		int left = getLocation().x;
		int parentWidth = this.getParent().getSize().x;
		// the gap between this part's right edge and the parent's right edge
		int rightGap = getParent().getSize().x - (this.getLocation().x + this.getSize().x);

		if ("right".equals(this.item.getAlign())) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("rechts ausgerichtet -> nach links wachsen");
			}
			if (size > (parentWidth - rightGap)) {
				size = parentWidth - rightGap;
				if (LOG.isDebugEnabled()) {
					LOG.debug("Ueber Seitenrand hinaus, size begrenzt auf " + size);
				}
			}
		} else {
			if (LOG.isDebugEnabled()) {
				LOG.debug("links ausgerichtet -> nach rechts wachsen");
			}
			if (size > (parentWidth - left)) {
				size = parentWidth - left;
				if (LOG.isDebugEnabled()) {
					LOG.debug("Ueber Seitenrand hinaus, size begrenzt auf " + size);
				}
			}
		}

		Point pSize = this.getSize();
		pSize.x = size;
		this.setSize(pSize);
	}

	/**
	 * Only a right-aligned part moves left, by diff, so its right edge stays put. The location is
	 * clamped at 0.
	 */
	private void setNewLocation(int diff) {
		int location = getLocation().x;
		if ("right".equals(this.item.getAlign())) {
			location -= diff;
			if (LOG.isDebugEnabled()) {
				LOG.debug("location nach links verschoben auf " + location);
			}
		}
		if (location < 0) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("location kann nicht mehr verschoben werden -> linker rand erreicht!");
			}
			location = 0;
		}
		Point pLocation = this.getLocation();
		pLocation.x = location;
		this.setLocation(pLocation);
	}

	/**
	 * Measures the pixel width in the text's own font. The GC holds a native resource, so it is
	 * disposed in finally.
	 */
	private int getTextWidth() {
		String s = text.getText();
		GC gc = new GC(text);
		try {
			gc.setFont(text.getFont());
			return gc.stringExtent(s).x;
		} finally {
			gc.dispose();
		}
	}

	private void resetWidthAndLocation() {
		if (this.text == null) {
			return;
		}
		if (this.originalSize != null && !this.getSize().equals(this.originalSize)) {
			this.setSize(this.originalSize);
		}
		if (this.originalLocation != null && !this.getLocation().equals(this.originalLocation)) {
			this.setLocation(this.originalLocation);
		}
		this.originalSize = null;
		this.originalLocation = null;
	}

	@Override
	public String toString() {
		return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE).append("item", this.item)
			.append("oldvalue", this.oldValue)
			.build();
	}

	/**
	 * The enabled flag gates modifyText and handleEvent. focusGained runs regardless.
	 */
	private class TextListener implements ModifyListener, FocusListener, Listener {

		private boolean enabled = false;

		public void setEnabled(boolean enabled) {
			this.enabled = enabled;
		}

		public boolean isEnabled() {
			return this.enabled;
		}

		@Override
		public void modifyText(ModifyEvent event) {
			if (!this.enabled) {
				return;
			}

			this.supportEntry(event);

			if (TextPart.this.item.isDynamicWidth()) {
				adjustToTextWidth();
			}
		}

		@Override
		public void focusGained(FocusEvent ev) {
			if (TextPart.this.item.isDynamicWidth()) {
				adjustToTextWidth();
			}
			TextPart.this.text.selectAll();
		}

		@Override
		public void focusLost(FocusEvent ev) {
			// Uses the same commit path as macOS deactivation. handleEvent ignores its event
			// argument.
			handleEvent(null);
		}

		@Override
		public void handleEvent(Event ev) {
			if (!this.enabled) {
				return;
			}
			String newValue = TextPart.this.text.getText();
			// A commit happens when the text changed, or when the item validates empty input and
			// its state is 3.
			if (!newValue.equals(TextPart.this.oldValue)
				|| TextPart.this.item.isValidateIfLeftEmpty() && TextPart.this.item.getState() == 3) {
				// The flag is cleared before update. It stays off until setStyleInternal turns it
				// back on, so later edits are neither trimmed nor committed until then.
				this.enabled = false;
				TextPart.this.item.update(newValue);
			}

			if (TextPart.this.item.isDynamicWidth()) {
				resetWidthAndLocation();
			}
			if (TextPart.this.text != null && !TextPart.this.text.isDisposed()) {
				String s = TextPart.this.text.getText();
				// A dynamic-width, trailing-aligned, non-empty text puts the caret before the last
				// character and scrolls it into view. For example, "1234" gives caret 3. Every
				// other case puts the caret at 0.
				if (TextPart.this.item.isDynamicWidth() && !s.isEmpty() && (TextPart.this.text.getStyle() & SWT.TRAIL) != 0) {
					TextPart.this.text.setSelection(s.length() - 1);
					TextPart.this.text.showSelection();
				} else {
					TextPart.this.text.setSelection(0);
				}
			}
		}

		/**
		 * Checks the whole text, not the keystroke. If it fails the pattern, or is too long while
		 * overly long text is not allowed, the character just before the caret (the one typed) is
		 * removed. For example, with a digits-only pattern, "12a" with caret 3 becomes "12" with
		 * caret 2.
		 */
		private void supportEntry(ModifyEvent event) {
			// do not compare strings, the item might have a regex pattern!!
			TaxmeText textPart = (TaxmeText) event.getSource();
			int position = textPart.getCaretPosition();

			// With the caret at the start there is no typed character before it to remove.
			if (position <= 0) {
				return;
			}
			String text = textPart.getText();

			boolean matches = true;
			if (TextPart.this.pattern != null) {
				Matcher m = TextPart.this.pattern.matcher(text);
				matches = m.matches();
			}
			boolean shorten = !matches;

			if (TextPart.this.item.calcLength(text) > TextPart.this.item.getMaxLength() && !TaxmeConfig.isOverlyLongTextAllowed()) {
				shorten = true;
			}
			if (shorten) {
				shortenInput(textPart, position);
			}
		}
	}

	/**
	 * Requires position >= 1. setText fires modifyText again, so the shortened text is checked
	 * again.
	 */
	private void shortenInput(TaxmeText textPart, int position) {
		String shortenedText = textPart.getText().substring(0, position - 1) + textPart.getText().substring(position);
		textPart.setText(shortenedText);
		textPart.setSelection(position - 1);
	}

	@Override
	public void makeGuiEditable() {
		// Passes the current item and widgets. After init, one of text and label is null,
		// depending on the style.
		super.makeGuiEditable(this.item, this.text, this.label);
	}
}
