package ch.fendenix.tax.common.presentation.cd.builders.common;

import ch.fendenix.tax.common.presentation.cd.TaxmeConfig;
import ch.fendenix.tax.common.presentation.cd.TaxmeController;
import ch.fendenix.tax.common.presentation.cd.items.IValueItem;
import ch.fendenix.tax.common.presentation.cd.items.expert.AExpertItem;
import ch.fendenix.tax.common.presentation.cd.parts.CheckboxPart;
import ch.fendenix.tax.common.presentation.cd.parts.ComboboxPart;
import ch.fendenix.tax.common.presentation.cd.parts.HelpPart;
import ch.fendenix.tax.common.presentation.cd.parts.HiddenPart;
import ch.fendenix.tax.common.presentation.cd.parts.HighlightFocusElementListener;
import ch.fendenix.tax.common.presentation.cd.parts.RadioGroupPart;
import ch.fendenix.tax.common.presentation.cd.parts.TextAreaPart;
import ch.fendenix.tax.common.presentation.cd.parts.TextPart;
import ch.fendenix.tax.common.presentation.cd.resourcetools.manager.ToolCommunication;
import ch.fendenix.tax.common.presentation.cd.util.MessageControlMapper;
import ch.fendenix.tax.common.presentation.cd.widgets.TaxmeCompositeValue;
import ch.fendenix.tax.common.transfer.dto.MessageItemDTO;
import ch.fendenix.tax.common.transfer.failure.NotYetImplementedException;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Control;

/**
 * Configurable Dialog Builder component to build the swt widget representing a value item.<br/>
 * The ControlReuse concept is applied to get already existing controls from Frame and to reuse them.
 */
@SuppressWarnings("PublicInnerClass")
public class ValueBuilder extends AControlBuilder {

	/**
	 * Dto that contains all data to build the internal widget
	 */
	private IValueItem valueDTO = null;

	/**
	 * The built control - might be null till createControl() is not called
	 */
	private Control control = null;
	/** Enables the short help mapping tool on double click */
	private final boolean toolsEnabled = TaxmeConfig.getBoolean("ToolsEnabled");

	/**
	 * Key under which each value control stores its short-help key; the focus and double-click
	 * listeners read it back, so both sides must use this same constant.
	 */
	private static final String DATA_KEY_SHORTHELP = "shortHelpKey";

	/**
	 * Mandatory data to build internal widget is set <br/>
	 * Additionally the currently built control in frame is cleared in order to create
	 * a new control or to re-use an existing one.
	 *
	 * @param valueDTO
	 * 		not null
	 */
	public void init(@NonNull final IValueItem valueDTO) {
		this.valueDTO = valueDTO;
		// Clearing the control forces createControl to look it up or build it again for the new
		// item, so a control from the previous item is never returned.
		this.control = null;
	}

	/**
	 * Container part is created and populated with DTO values.
	 */
	@Override
	public void createControl() {
		control = this.createValuePart(valueDTO);
	}

	/**
	 * The value is built.<br/>
	 * An existing control is reused if one is registered for the item's UID,
	 * otherwise a new one is created.
	 *
	 * @param item
	 * 		the value item
	 *
	 * @return composite
	 */
	@SuppressWarnings("PMD.CyclomaticComplexity")
	protected @NonNull Control createValuePart(final IValueItem item) {

		// Reuse lookup by UID; the cast assumes every control registered under a value item's UID
		// is a TaxmeCompositeValue.
		TaxmeCompositeValue valueCtrl =
			(TaxmeCompositeValue)controlReuseUtil.getControl(item.getUID());

		if (valueCtrl == null) {
			// if we do not find the control we create it
			switch (item.getType()) {
				case 0:
					valueCtrl = new TextPart(this.parent);
					break;
				case 1:
					valueCtrl = new RadioGroupPart(this.parent, item.getLayout());
					break;
				case 2:
					valueCtrl = new ComboboxPart(this.parent);
					break;
				case 3:
					valueCtrl = new CheckboxPart(this.parent);
					break;
				case 4:
					valueCtrl = new TextAreaPart(this.parent);
					break;
				case 5:
					// Type 5 has no widget yet, so building it fails here instead of silently
					// showing a hidden part.
					throw new NotYetImplementedException("SuggestionBox not yet implemented for CD.");
				default:
					// Any unknown type becomes a hidden part, so the item still gets a control and
					// keeps its UID registration.
					valueCtrl = new HiddenPart(this.parent);
					break;
			}
			// Listeners and registration happen only on creation; a reused control already has
			// them, and adding them again would fire them twice.
			this.addFocusListener(valueCtrl);
			controlReuseUtil.addControl(item.getUID(), valueCtrl);

			if(item.isMoveToForeground()){
				valueCtrl.moveAbove(null);
			}

			// If this is a part of the experts toolbox, we add our HighlightFocusElementListener
			if(item instanceof AExpertItem ) {
				valueCtrl.addFocusListener(new HighlightFocusElementListener());
			}
		}

		// Runs for both new and reused controls, so a reused control always shows the current
		// item's data.
		valueCtrl.init(item);

		if (TaxmeController.isGuiEditEnabled()) {
			valueCtrl.makeGuiEditable();
		}

		// Add shortHelpKey to control - if it exists
		String shortHelpKey = item.getShortHelpKey();
		if (shortHelpKey == null) {
			// Stored as empty rather than null because the focus listener calls isEmpty on this
			// value without a null check.
			shortHelpKey = "";
		}
		valueCtrl.setData(DATA_KEY_SHORTHELP, shortHelpKey);
		// Set bounds if any
		final Rectangle bounds = item.getBounds();
		if (bounds != null) {
			valueCtrl.setBounds(bounds);
		}

		//Attach Messages for the message-area
		final Collection<MessageItemDTO> msgs = item.getMessages();
		// Each message is mapped to this control so the message area can find the widget it
		// belongs to.
		if (msgs != null && !msgs.isEmpty()) {
			for (MessageItemDTO msg : msgs) {
				MessageControlMapper.getInstance().put(msg, valueCtrl);
			}
		}

		return valueCtrl;
	}

	/**
	 * Add listener to react on the control gaining focus
	 * in order to set help part content.
	 */
	private void addFocusListener(@NonNull final Control ctrl) {
		ctrl.addFocusListener(new FocusAdapter() {

			@Override
			public void focusGained(final FocusEvent ev) {
				HelpPart part = TaxmeController.getInstance()
									   .getApp().getCompositeManager().getHelpPart();

				if (part != null) {
					String key = (String)ctrl.getData(DATA_KEY_SHORTHELP);
					boolean shortHelpMappingExists = TaxmeController.getInstance()
														 .getShortHelpMapping().contains(key);

					// Help content changes only for a non-empty key that has a mapping; otherwise
					// the help part keeps its previous content.
					if (!key.isEmpty() && shortHelpMappingExists) {
						part.setContent(key);
					}
				}
			}
		});
		if (toolsEnabled) {
			ctrl.addMouseListener(new MouseAdapter() {

				@Override
				public void mouseDoubleClick(final MouseEvent ev) {
					// Button 1 is the primary button, so only a primary-button double click opens
					// the mapping tool.
					if (ev.button == 1) {
						String key = (String)ctrl.getData(DATA_KEY_SHORTHELP);
						ToolCommunication.getInstance().manageShortHelpMappingOnControls(TaxmeController.getInstance().getApp(), key);
					}
				}
			});
		}

	}

	@Override
	public Control getControl() {
		return control;
	}

	/**
	 * @see ch.fendenix.tax.common.presentation.cd.builders.common.AControlBuilder#getTabOrder()
	 */
	@Override
	public List<? extends Control> getTabOrder() {
		// Holds null until createControl has run, because init clears the control.
		return Collections.singletonList(control);
	}
}
