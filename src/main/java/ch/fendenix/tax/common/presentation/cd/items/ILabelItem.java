package ch.fendenix.tax.common.presentation.cd.items;

import org.eclipse.swt.graphics.Font;

/**
 * A label with its text, font and alignment; the digest tells whether the label changed since it
 * was last drawn.
 */
public interface ILabelItem extends IItem {

	/**
	 * @return the translated text
	 */
	String getText();

	/**
	 * The font the text is drawn in; a change of font is something the label shows.
	 */
	Font getFont();

	/**
	 * @return "left", "center" or "right"
	 */
	String getAlign();

	/**
	 * @return a string that changes whenever anything shown by the label changes
	 */
	String getDigest();
}
