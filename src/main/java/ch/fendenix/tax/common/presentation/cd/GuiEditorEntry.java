package ch.fendenix.tax.common.presentation.cd;

import java.awt.geom.Point2D;
import java.util.Locale;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A position or size change of an expert form element made in the GUI edit mode
 * ({@code -Dmodel.gui.edit.enabled=true}). Positions and sizes are in millimetres.
 * {@link #printXPath()} gives the line stored in the GUI edits file.
 */
public class GuiEditorEntry {

	/**
	 * Kind of the edited element on the form.
	 */
	public enum Type {
		/** A label. */
		LABEL,
		/** A value field. */
		VALUE,
		/** One option (radio position) of a value field. */
		OPTION
	}

	/**
	 * Position and size can be changed by later edits; form, type, key and option identify the
	 * element.
	 */
	private Point2D.Float position;

	private Point2D.Float size;

	private final String form;

	private final Type type;

	private final String key;

	private final @Nullable String optionPosition;

	/**
	 * @param position position in mm
	 * @param size size in mm
	 * @param form name of the form
	 * @param type kind of element
	 * @param key data-model key or text key of the element
	 * @param optionPosition option value for {@link Type#OPTION}, else null
	 */
	public GuiEditorEntry(final Point2D.Float position, final Point2D.Float size, final String form, final Type type,
		final String key, @Nullable final String optionPosition) {
		this.position = position;
		this.size = size;
		this.form = form;
		this.type = type;
		this.key = key;
		this.optionPosition = optionPosition;
	}

	/**
	 * @param position new position in mm
	 */
	public void setPosition(final Point2D.Float position) {
		this.position = position;
	}

	/**
	 * @param size new size in mm
	 */
	public void setSize(final Point2D.Float size) {
		this.size = size;
	}

	/**
	 * @return the element's path in the expert model with its new bounds, e.g.
	 *         {@code form[@key='einkommen']/value[@dmk='Einkommen.Lohn']:x=10.0;y=20.0;w=40.0;h=5.0}
	 */
	public String printXPath() {
		StringBuilder sb = new StringBuilder("form[@key='").append(form).append("']/");
		// VALUE takes the default branch. Only OPTION adds the pos step with optionPosition.
		switch (type) {
			case LABEL:
				sb.append("label[@text='").append(key).append("']");
				break;
			case OPTION:
				sb.append("value[@dmk='").append(key).append("']/pos[@value='").append(optionPosition).append("']");
				break;
			default:
				sb.append("value[@dmk='").append(key).append("']");
				break;
		}
		// Locale.ROOT keeps a dot as the decimal separator whatever the user's locale. Each value
		// has one decimal, e.g. 12.34 prints as 12.3.
		sb.append(String.format(Locale.ROOT, ":x=%.1f;y=%.1f;w=%.1f;h=%.1f", position.x, position.y, size.x, size.y));
		return sb.toString();
	}
}
