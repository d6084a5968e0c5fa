package ch.fendenix.tax.common.presentation.cd.expertdisplay;

import ch.fendenix.tax.common.presentation.cd.util.GuiUtil;
import ch.fendenix.tax.common.transfer.dto.ExpertDisplayInfoDTO;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Scrolled content of the expert mode: the form with its fields, or the index page of a
 * multi-form. A form part is kept while the same form is shown again, and made anew when another
 * form is opened (its background image is set once per part).
 */
public class ExpertContentPart extends ScrolledComposite {

	/**
	 * Null after disposeContent, and while the multi-form index is shown.
	 */
	private @Nullable ExpertFormDataPart formPart;

	/** Access key of the form shown by {@link #formPart}. */
	private @Nullable String accessKey;

	/**
	 * @param parent the sash holding the content
	 */
	public ExpertContentPart(Composite parent) {
		super(parent, SWT.H_SCROLL | SWT.V_SCROLL);
		// Expanding lets the content fill the viewport. The min size set in setContent decides
		// when scroll bars appear.
		setExpandHorizontal(true);
		setExpandVertical(true);
		setBackground(GuiUtil.getColorRegistry().get(GuiUtil.COLOR_WHITE));
	}

	/**
	 * Shows the form or the multi-form index page of the DTO.
	 *
	 * @param dto the expert display
	 */
	public void setContent(ExpertDisplayInfoDTO dto) {
		// Redraw is off while the content is swapped. The finally block turns it back on, also on
		// the early return and on exceptions.
		setRedraw(false);
		try {
			if (dto.isMultiFormIndex()) {
				// the index part only appends, so it is made anew every time
				disposeContent();
				ExpertMultiFormIndexPart indexPart = new ExpertMultiFormIndexPart(this);
				indexPart.setContent(dto);
				setContent(indexPart);
				setMinSize(indexPart.computeSize(SWT.DEFAULT, SWT.DEFAULT));
				return;
			}
			// The access key of the DTO must not be null here.
			boolean newForm = formPart == null || formPart.isDisposed() || !dto.getAccessKey().equals(accessKey);
			if (newForm) {
				disposeContent();
				formPart = new ExpertFormDataPart(this, dto.getName());
				accessKey = dto.getAccessKey();
				setContent(formPart);
			}
			ExpertFormDataPart part = formPart;
			part.setContent(dto);
			Point size = part.computeSize(SWT.DEFAULT, SWT.DEFAULT);
			Image background = part.getBackgroundImage();
			// The min size is at least the background image, so the whole image can be scrolled
			// to. For example, fields of 300x200 on a 600x800 image give 600x800.
			if (background != null) {
				size.x = Math.max(size.x, background.getBounds().width);
				size.y = Math.max(size.y, background.getBounds().height);
			}
			setMinSize(size);
			// Only a new form scrolls back to the top left; the same form keeps its scroll
			// position.
			if (newForm) {
				setOrigin(0, 0);
			}
		} finally {
			setRedraw(true);
		}
	}

	/**
	 * Disposes the form or index part and forgets the form, so the next setContent makes a new
	 * part.
	 */
	private void disposeContent() {
		Control content = getContent();
		if (content != null && !content.isDisposed()) {
			content.dispose();
		}
		formPart = null;
		accessKey = null;
	}
}
