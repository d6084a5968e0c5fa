/*
 * Builds a white label for a link item that, on mouse press, hands the form key stored as the
 * label's data to the controller as the new form access key. init stores the item and clears the
 * label, and createControl then reuses a label registered under the item's identifier or creates,
 * places, sizes and registers a new one with its listener. Text and data are set on every
 * createControl call, so a reused label gets the current text and key.
 */
package ch.fendenix.tax.common.presentation.cd.builders.expert;

import ch.fendenix.tax.common.presentation.cd.TaxmeController;
import ch.fendenix.tax.common.presentation.cd.builders.common.AControlBuilder;
import ch.fendenix.tax.common.presentation.cd.util.GuiUtil;
import ch.fendenix.tax.common.transfer.dto.ExpertDisplayInfoDTO;
import ch.fendenix.tax.common.transfer.dto.convert.AbstractConverter;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/**
 * This builder is responsible for painting a Link which sets the given accessKey when clicked,
 * allowing the user to easily access other form parts linked to.
 */
@SuppressWarnings("PublicInnerClass")
public class ELinkBuilder extends AControlBuilder {

	private ExpertDisplayInfoDTO.LinkItemDTO itemDTO;
	private Label label;

	/**
	 * Init the builder with data before creating a control
	 *
	 * @param linkItemDTO
	 * 		LinkItemDTO
	 */
	public void init(ExpertDisplayInfoDTO.LinkItemDTO linkItemDTO) {
		this.itemDTO = linkItemDTO;
		// Cleared so getControl returns null until createControl runs for this item.
		this.label = null;
	}

	/**
	 * @see ch.fendenix.tax.common.presentation.cd.builders.common.AControlBuilder#createControl()
	 */
	@Override
	public void createControl() {
		final TaxmeController ctrl = TaxmeController.getInstance();
		// The cast assumes any control registered under this identifier is a Label.
		label = (Label) controlReuseUtil.getControl(itemDTO.getUniqueItemIdentifier());
		if (label == null) {

			label = new Label(parent, SWT.NONE);
			controlReuseUtil.addControl(itemDTO.getUniqueItemIdentifier(), label);
			label.setBackground(
				GuiUtil.getColorRegistry().get(GuiUtil.COLOR_WHITE));
			label.setLocation(itemDTO.getX(zoom), itemDTO.getY(zoom));
			label.setSize(itemDTO.getWidth(zoom), itemDTO.getHeight(zoom));
			// Raises the label above its siblings so it stays clickable over other widgets.
			label.moveAbove(null);

			final Label labelRef = label;

			label.addMouseListener(new MouseAdapter() {

				@Override
				public void mouseDown(final MouseEvent ev) {
					// The data is read at click time, so a reused label uses the key from its
					// latest createControl call.
					ctrl.setFormAccessKey((String) labelRef.getData());
				}
			});
		}
		final AbstractConverter.ConverterContext ctx = new AbstractConverter.ConverterContext(
			ctrl.getLocalizationHelper(), ctrl.getTmoCdSession().getDataModel(), null);
		label.setText(itemDTO.getText(ctx));
		label.setData(itemDTO.getFormularKey());
	}

	/**
	 * @see ch.fendenix.tax.common.presentation.cd.builders.common.AControlBuilder#getControl()
	 */
	@Override
	public Control getControl() {
		return label;
	}
}
