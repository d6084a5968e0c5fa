package ch.fendenix.tax.common.presentation.cd.builders;

import ch.fendenix.tax.common.presentation.cd.TaxmeController;
import ch.fendenix.tax.common.presentation.cd.builders.common.AControlBuilder;
import ch.fendenix.tax.common.presentation.cd.builders.common.ButtonBuilder;
import ch.fendenix.tax.common.presentation.cd.builders.common.ValueBuilder;
import ch.fendenix.tax.common.presentation.cd.builders.expert.ELinkBuilder;
import ch.fendenix.tax.common.presentation.cd.items.IButtonItem;
import ch.fendenix.tax.common.presentation.cd.items.IItem;
import ch.fendenix.tax.common.presentation.cd.items.IValueItem;
import ch.fendenix.tax.common.presentation.cd.items.expert.EButtonItem;
import ch.fendenix.tax.common.presentation.cd.items.expert.ELabelItem;
import ch.fendenix.tax.common.presentation.cd.items.expert.ETableItem;
import ch.fendenix.tax.common.presentation.cd.items.expert.EValueItem;
import ch.fendenix.tax.common.presentation.cd.parts.TablePart;
import ch.fendenix.tax.common.presentation.cd.widgets.BorderedLabelStyledText;
import ch.fendenix.tax.common.transfer.dto.ExpertDisplayInfoDTO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Control;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates the builder for an item of an expert form or for a cell of an editable table. Every call
 * gives a new builder, since builders run nested (a table's cells inside the form).
 */
public final class ControlBuilderFactory {

	private static final Logger LOG = LoggerFactory.getLogger(ControlBuilderFactory.class);

	/**
	 * Created eagerly and holds no state. Every call returns a new builder, so one instance serves
	 * all forms and nesting levels.
	 */
	private static final ControlBuilderFactory INSTANCE = new ControlBuilderFactory();

	private ControlBuilderFactory() {
		// singleton
	}

	public static ControlBuilderFactory getInstance() {
		return INSTANCE;
	}

	/**
	 * The items are made in {@link IControlBuilder#createControl()}, as the zoom is known only
	 * then.
	 *
	 * @param itemDTO an item of an expert form
	 * @return its builder; a builder that builds nothing for an unknown item
	 */
	public IControlBuilder createBuilder(ExpertDisplayInfoDTO.ItemDTO itemDTO) {
		// Checked in this order, so a DTO that matched two of these types would get the first
		// builder. A null item matches none of them.
		if (itemDTO instanceof ExpertDisplayInfoDTO.ValueItemDTO) {
			return new ValueItemBuilder((ExpertDisplayInfoDTO.ValueItemDTO) itemDTO);
		} else if (itemDTO instanceof ExpertDisplayInfoDTO.LabelDTO) {
			return new LabelBuilder((ExpertDisplayInfoDTO.LabelDTO) itemDTO);
		} else if (itemDTO instanceof ExpertDisplayInfoDTO.ButtonDTO) {
			return new ButtonItemBuilder((ExpertDisplayInfoDTO.ButtonDTO) itemDTO);
		} else if (itemDTO instanceof ExpertDisplayInfoDTO.TableDTO) {
			return new TableBuilder((ExpertDisplayInfoDTO.TableDTO) itemDTO);
		} else if (itemDTO instanceof ExpertDisplayInfoDTO.LinkItemDTO) {
			// The link builder takes its item through init; the other item builders take it in
			// their constructor.
			ELinkBuilder builder = new ELinkBuilder();
			builder.init((ExpertDisplayInfoDTO.LinkItemDTO) itemDTO);
			return builder;
		}
		// An unknown or null item is logged and builds nothing, so the rest of the form is still
		// built.
		LOG.warn("unsupported expert item: {}", itemDTO);
		return new NoControlBuilder();
	}

	/**
	 * @param item a cell of an editable table
	 * @return its builder, or null for a cell without a control
	 */
	public @Nullable IControlBuilder createBuilder(IItem item) {
		// A null item, or a cell of another type, gives null. Callers must skip such cells.
		if (item instanceof IValueItem) {
			ValueBuilder builder = new ValueBuilder();
			builder.init((IValueItem) item);
			return builder;
		} else if (item instanceof IButtonItem) {
			ButtonBuilder builder = new ButtonBuilder();
			builder.init((IButtonItem) item);
			return builder;
		}
		return null;
	}

	/**
	 * Runs a nested builder on the same parent, reuse util and zoom.
	 */
	private static void build(IControlBuilder inner, ControlPanelHolder holder) {
		// Each nested build gets its own director, so it never touches the state of the director
		// running the outer builder.
		Director director = new Director();
		director.init(inner, holder);
		director.createControl();
	}

	/**
	 * Builds a value field, or one field per value position (e.g. one check box per option).
	 */
	private static final class ValueItemBuilder extends AControlBuilder {

		private final ExpertDisplayInfoDTO.ValueItemDTO dto;

		private final List<Control> controls = new ArrayList<>();

		ValueItemBuilder(ExpertDisplayInfoDTO.ValueItemDTO dto) {
			this.dto = dto;
		}

		@Override
		public void createControl() {
			// Cleared so a rebuilt item does not keep the fields of its previous build.
			controls.clear();
			List<IValueItem> items = new ArrayList<>();
			// No positions, null or empty, gives exactly one field with no position and no value.
			if (dto.getValuePositions() == null || dto.getValuePositions().isEmpty()) {
				items.add(new EValueItem(dto, null, null, zoom, true));
			} else {
				for (ExpertDisplayInfoDTO.ValuePositionDTO pos : dto.getValuePositions()) {
					items.add(new EValueItem(dto, pos, pos.getValue(), zoom, true));
				}
			}
			// One holder for all fields: they share the parent, the reuse util and the zoom of
			// this item.
			ControlPanelHolder holder = new ControlPanelHolder(parent, controlReuseUtil, zoom);
			for (IValueItem item : items) {
				ValueBuilder builder = new ValueBuilder();
				builder.init(item);
				build(builder, holder);
				// A field builder may give null, so the list can hold null entries.
				controls.add(builder.getControl());
			}
		}

		@Override
		public @Nullable Control getControl() {
			// Empty only before the first build, since at least one field is always built. The
			// first field stands for the item.
			return controls.isEmpty() ? null : controls.get(0);
		}

		@Override
		public List<? extends Control> getTabOrder() {
			// All fields join the tab order, in position order.
			return controls;
		}
	}

	/**
	 * Builds a text of the form.
	 */
	private static final class LabelBuilder extends AControlBuilder {

		private final ExpertDisplayInfoDTO.LabelDTO dto;

		private BorderedLabelStyledText label;

		LabelBuilder(ExpertDisplayInfoDTO.LabelDTO dto) {
			this.dto = dto;
		}

		@Override
		public void createControl() {
			ELabelItem item = new ELabelItem(dto, zoom);
			// Reused by UID: a label found here is only updated. The cast expects this UID to be
			// registered for a label.
			label = (BorderedLabelStyledText) controlReuseUtil.getControl(item.getUID());
			if (label == null) {
				label = new BorderedLabelStyledText(parent, SWT.WRAP);
				controlReuseUtil.addControl(item.getUID(), label);
				if (item.isMoveToForeground()) {
					// Raises the label above its siblings in the z-order. This is done only when
					// the label is created.
					label.moveAbove(null);
				}
			}
			label.setFont(item.getFont());
			label.setBackground(item.getBackgroundColor());
			// Case-insensitive. A null or unknown alignment gives left alignment.
			if ("center".equalsIgnoreCase(item.getAlign())) {
				label.setAlignment(GridData.CENTER);
			} else if ("right".equalsIgnoreCase(item.getAlign())) {
				label.setAlignment(GridData.END);
			} else {
				label.setAlignment(GridData.BEGINNING);
			}
			label.setText(item);
			label.setBounds(item.getBounds());
			// Only in GUI edit mode does the label become editable.
			if (TaxmeController.isGuiEditEnabled()) {
				label.makeGuiEditable(item);
			}
		}

		@Override
		public @Nullable Control getControl() {
			return label;
		}
	}

	/**
	 * Builds a push button of the form.
	 */
	private static final class ButtonItemBuilder extends AControlBuilder {

		private final ExpertDisplayInfoDTO.ButtonDTO dto;

		/**
		 * One inner builder per item builder. Each build calls init on it again with a fresh item
		 * at the current zoom.
		 */
		private final ButtonBuilder builder = new ButtonBuilder();

		ButtonItemBuilder(ExpertDisplayInfoDTO.ButtonDTO dto) {
			this.dto = dto;
		}

		@Override
		public void createControl() {
			builder.init(new EButtonItem(dto, zoom));
			// A new holder, taken from the parent and zoom handed over for this build.
			build(builder, new ControlPanelHolder(parent, controlReuseUtil, zoom));
		}

		@Override
		public @Nullable Control getControl() {
			return builder.getControl();
		}

		@Override
		public @Nullable List<? extends Control> getTabOrder() {
			return builder.getTabOrder();
		}
	}

	/**
	 * Builds the table part of a table on the form, reused by the table's UID.
	 */
	private static final class TableBuilder extends AControlBuilder {

		private final ExpertDisplayInfoDTO.TableDTO dto;

		private TablePart tablePart;

		TableBuilder(ExpertDisplayInfoDTO.TableDTO dto) {
			this.dto = dto;
		}

		@Override
		public void createControl() {
			ETableItem item = new ETableItem(dto, zoom);
			tablePart = (TablePart) controlReuseUtil.getControl(item.getUID());
			if (tablePart == null) {
				// The table part is created once per UID. Init and bounds are applied on every
				// build.
				tablePart = new TablePart(parent);
				controlReuseUtil.addControl(item.getUID(), tablePart);
				if (item.isMoveToForeground()) {
					tablePart.moveAbove(null);
				}
			}
			tablePart.init(item);
			tablePart.setBounds(item.getBounds());
		}

		@Override
		public @Nullable Control getControl() {
			return tablePart;
		}

		@Override
		public List<? extends Control> getTabOrder() {
			return Collections.singletonList(tablePart);
		}
	}

	/**
	 * Builder of an item that has no control.
	 */
	private static final class NoControlBuilder extends AControlBuilder {

		/**
		 * Builds nothing and, through the base class, takes no part in the tab order.
		 */
		@Override
		public void createControl() {
			// nothing to build
		}

		@Override
		public @Nullable Control getControl() {
			return null;
		}
	}
}
