/*
 * Drives the expert mode of a new declaration the way the user does. Each test starts from a fresh
 * declaration switched to expert mode, and each ends by switching back to wizard mode, dropping
 * the session's changes and closing the file. Fields are changed through EValueItem objects built
 * from the form's item DTOs, table cells through ValidateAction, and navigation through button
 * Selection listeners and synthetic mouse events. Values are read back from the session's data
 * model by key, and shown texts from the widget tree of the form.
 */
package ch.fendenix.tax.common.presentation.cd.expertdisplay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.fendenix.tax.common.presentation.cd.TaxmeConfig;
import ch.fendenix.tax.common.presentation.cd.TaxmeController;
import ch.fendenix.tax.common.presentation.cd.TaxmeTestSupport;
import ch.fendenix.tax.common.presentation.cd.action.ActionRegistry;
import ch.fendenix.tax.common.presentation.cd.action.ValidateAction;
import ch.fendenix.tax.common.presentation.cd.action.menu.FileStartAction;
import ch.fendenix.tax.common.presentation.cd.action.menu.SaveGuiEditAction;
import ch.fendenix.tax.common.presentation.cd.items.expert.EValueItem;
import ch.fendenix.tax.common.presentation.cd.parts.HighlightFocusElementListener;
import ch.fendenix.tax.common.presentation.common.Mode;
import ch.fendenix.tax.common.transfer.dto.ExpertDisplayInfoDTO;

import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The expert jobs as the user runs them: the mode switch, the forms with their navigation, fields, table cells and
 * the multi-form index, and the GUI edit and debug helpers of the forms.
 */
class ExpertJobsTest {

	private TaxmeController ctrl;

	/**
	 * Runs before every test; each flush lets the new declaration and then the expert form be
	 * built before anything reads them.
	 */
	@BeforeEach
	void newDeclarationInExpertMode() {
		ctrl = TaxmeTestSupport.start();
		new FileStartAction().run();
		TaxmeTestSupport.flush();
		ActionRegistry.getInstance().getAction(ActionRegistry.MODE_EXPERT).run();
		TaxmeTestSupport.flush();
	}

	@AfterEach
	void backToWizardAndClose() {
		// Clears the flags and the recorded GUI edits a test may leave, so the next test starts
		// without them.
		System.clearProperty("model.gui.edit.enabled");
		System.clearProperty("development.mode");
		ctrl.getGuiEdits().clear();
		ActionRegistry.getInstance().getAction(ActionRegistry.MODE_WIZARD).run();
		// drop the changes, so closing asks nothing
		ctrl.getTmoCdSession().logout();
		ctrl.closeFile();
		TaxmeTestSupport.flush();
	}

	@Test
	void expertModeShowsTheDeclarationAsFormsAndWizardModeComesBack() {
		assertEquals(Mode.EXPERT, ctrl.getMode());
		// Expert mode opens on the main form, whose access key is hauptformular.
		assertEquals("hauptformular", ctrl.getFormAccessKey());
		EValueItem name = field("Person.Name");
		// update acts as the user's edit of the field; the flush lets the form redraw with the new
		// value.
		name.update("Muster");
		TaxmeTestSupport.flush();
		assertEquals("Muster", value("Person.Name"));
		// The value must also appear in the form's widgets, not only in the data model.
		assertTrue(texts(form()).contains("Muster"));

		// the focus colour leaves check boxes alone: a background hides their mark (GTK)
		Button check = new Button(form(), SWT.CHECK);
		Event focus = new Event();
		focus.widget = check;
		new HighlightFocusElementListener().focusGained(new org.eclipse.swt.events.FocusEvent(focus));
		assertNull(check.getData("highlightFocus.background"));
		check.dispose();

		ActionRegistry.getInstance().getAction(ActionRegistry.MODE_WIZARD).run();
		TaxmeTestSupport.flush();
		assertEquals(Mode.WIZARD, ctrl.getMode());
		// Back in wizard mode, the page shown is the personal data page.
		assertEquals("Personalien", ctrl.getDataModelKey());
	}

	@Test
	void linkNavigationTableCellsAndMultiFormEntries() {
		// table cells of a table that turns editable, edited twice (the rows stay usable)
		field("Person.HatKinder").update("true");
		// The flush rebuilds the form, so cell() reads the table DTO in its editable state.
		TaxmeTestSupport.flush();
		// The name goes into the empty row, which creates row 1; the birth year then goes into
		// that first row, so both end up under Kinder.Kind[1].
		cell(true, "Name").run("Anna");
		cell(false, "Geburtsjahr").run("2015");
		assertEquals("Anna", value("Kinder.Kind[1].Name"));
		// compareTo ignores scale, so a stored 2015.00 would still match 2015.
		assertEquals(0, new BigDecimal(2015).compareTo((BigDecimal) value("Kinder.Kind[1].Geburtsjahr")));
		// With one child row, the children's deduction in the model becomes 6500.
		assertEquals(0, new BigDecimal(6500).compareTo((BigDecimal) value("Abzuege.Kinder")));

		// the link label opens its form
		for (Control child : form().getChildren()) {
			// The link label is found by its data, the target access key, and pressed with a
			// left-button mouse down at (1, 1).
			if (child instanceof Label && "einkommen".equals(child.getData())) {
				mouse(child, SWT.MouseDown, 1, 1, 0);
			}
		}
		TaxmeTestSupport.flush();
		assertEquals("einkommen", ctrl.getFormAccessKey());

		// a new-entry form left untouched makes no row
		openForm("liegenschaft");
		assertTrue(ctrl.getExpertDisplayInfoDTO().isMultiFormIndex());
		String newEntry = newEntryKey();
		// Setting the access key opens the new-entry form as its navigation item would; the form
		// is then left without input.
		ctrl.setFormAccessKey(newEntry);
		TaxmeTestSupport.flush();
		openForm("liegenschaft");
		assertTrue(rows().isEmpty(), "no empty row from an untouched new-entry form");

		// an entry is added, opened and deleted
		ctrl.setFormAccessKey(newEntryKey());
		TaxmeTestSupport.flush();
		// Filling the new-entry form creates Objekt[1]; both fields are set before the index is
		// opened again.
		field("Liegenschaften.Objekt[1].Bezeichnung").update("Haus Bern");
		field("Liegenschaften.Objekt[1].Wert").update("450000");
		TaxmeTestSupport.flush();
		openForm("liegenschaft");
		assertEquals(List.of("Liegenschaften.Objekt[1]"), rows());
		assertTrue(texts(ctrl.getApp().getCompositeManager().getContentPart()).stream().anyMatch(t -> t.contains("Haus Bern")));
		openForm("liegenschaft[1]");
		assertEquals("Haus Bern", field("Liegenschaften.Objekt[1].Bezeichnung").getValue());
		openForm("liegenschaft");
		// what the delete button does after its confirmation
		ctrl.getTmoCdSession().delete("Liegenschaften.Objekt[1]");
		// update and flush refresh the navigation DTO that rows() reads.
		ctrl.update();
		TaxmeTestSupport.flush();
		assertTrue(rows().isEmpty());
		// value() returns null once the key is gone from the data model.
		assertNull(value("Liegenschaften.Objekt[1].Bezeichnung"));
	}

	@Test
	void theModeSwitchFromAFocusedTableCellKeepsItsValueAndTheProgramRunning() throws Exception {
		field("Person.HatKinder").update("true");
		TaxmeTestSupport.flush();
		cell(true, "Name").run("Anna");
		// The birth year is typed but the field keeps the focus, so the mode switch happens while
		// the cell is still being edited.
		assertTrue(TaxmeTestSupport.typeWithoutLeaving(form(), "Kinder.Kind[1].Geburtsjahr", "2015"));
		ActionRegistry.getInstance().getAction(ActionRegistry.MODE_WIZARD).run();
		TaxmeTestSupport.flush();
		ctrl.setDataModelKey("Personalien.Kinder");
		TaxmeTestSupport.flush();
		// The typed 2015 reaches the wizard page, where it is shown with a thousands separator as
		// 2'015.
		assertTrue(texts(ctrl.getApp().getCompositeManager().getContentPart()).contains("2'015"));
	}

	@Test
	void guiEditStoresMovesInMillimetresAndTheDebugPanelShowsTheCursor() throws Exception {
		// Both flags are system properties; the teardown clears them.
		System.setProperty("model.gui.edit.enabled", "true");
		System.setProperty("development.mode", "true");
		// the flags take effect on parts built after they are set, as at a start with them
		ActionRegistry.getInstance().getAction(ActionRegistry.MODE_WIZARD).run();
		ActionRegistry.getInstance().getAction(ActionRegistry.MODE_EXPERT).run();
		TaxmeTestSupport.flush();
		// the first leave stops at the new message of the missing name
		openForm("einkommen");
		openForm("einkommen");
		Control text = null;
		// The field's control is a composite, and the last Text among its children is taken.
		for (Control child : ((Composite) control("Einkommen.Lohn")).getChildren()) {
			if (child instanceof Text) {
				text = child;
			}
		}
		assertNotNull(text);
		// A drag from (5,5) to (19,5) moves the field 14 px in x, and a Shift drag from (5,5) to
		// (5,12) makes it 7 px taller; both changes land in one recorded edit.
		mouse(text, SWT.MouseDown, 5, 5, 0);
		mouse(text, SWT.MouseUp, 19, 5, 0);
		mouse(text, SWT.MouseDown, 5, 5, 0);
		mouse(text, SWT.MouseUp, 5, 12, SWT.SHIFT);
		assertEquals(1, ctrl.getGuiEdits().size());
		String line = ctrl.getGuiEdits().values().iterator().next().printXPath();
		// x 541 px + 14 px = 400.3 pt = 141.2 mm; y 88 pt = 31.0 mm; w 150 pt = 52.9 mm; h 22 px + 7 px = 20.9 pt = 7.4 mm
		assertEquals("form[@key='einkommen']/value[@dmk='Einkommen.Lohn']:x=141.2;y=31.0;w=52.9;h=7.4", line);
		new SaveGuiEditAction().run();
		// The saved file sits next to the user configuration file and is read as ISO-8859-1.
		File edits = new File(TaxmeConfig.getUserConfigFile().getParentFile(), "gui-edit-config.properties");
		assertTrue(Files.readString(edits.toPath(), StandardCharsets.ISO_8859_1).contains(line));

		Control formPart = form();
		// A mouse move at (30, 40) over the form must appear in the debug panel as that position.
		mouse(formPart, SWT.MouseMove, 30, 40, 0);
		assertNotNull(ctrl.getDebugPart());
		assertTrue(texts(ctrl.getDebugPart()).contains("x: 30  y: 40"));
	}

	/**
	 * Returns null when the key is absent, so a deleted entry can be checked without an exception.
	 */
	private Object value(String dmk) {
		return ctrl.getTmoCdSession().getDataModel().containsKey(dmk)
			? ctrl.getTmoCdSession().getDataModel().get(dmk).getValue() : null;
	}

	/** Clicks the navigation button of the form, as the user does. */
	private void openForm(String accessKey) {
		Button button = navButton(ctrl.getApp().getCompositeManager().getNavigationPart(), accessKey);
		assertNotNull(button, "no navigation button " + accessKey);
		button.notifyListeners(SWT.Selection, new Event());
		TaxmeTestSupport.flush();
	}

	/**
	 * Depth-first search for the first button whose data equals the access key, or null if there
	 * is none.
	 */
	private static Button navButton(Composite parent, String accessKey) {
		for (Control child : parent.getChildren()) {
			if (child instanceof Button && accessKey.equals(child.getData())) {
				return (Button) child;
			}
			if (child instanceof Composite) {
				Button found = navButton((Composite) child, accessKey);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private String newEntryKey() {
		// Takes the new-entry item of the liegenschaft navigation item, and fails the test when
		// the form has none.
		for (ExpertDisplayInfoDTO.NavigationDTO nav : ctrl.getExpertDisplayInfoDTO().getNavigationItems()) {
			if ("liegenschaft".equals(nav.getAccessKey())) {
				return nav.getNewEntryItem().getAccessKey();
			}
		}
		throw new AssertionError("no multi-form");
	}

	/** The entries of the multi-form index. */
	private List<String> rows() {
		List<String> result = new java.util.ArrayList<>();
		// Only the sub-items of the liegenschaft navigation item count; a null sub-item list gives
		// an empty result.
		for (ExpertDisplayInfoDTO.NavigationDTO nav : ctrl.getExpertDisplayInfoDTO().getNavigationItems()) {
			if ("liegenschaft".equals(nav.getAccessKey()) && nav.getSubItems() != null) {
				for (ExpertDisplayInfoDTO.NavigationDTO entry : nav.getSubItems()) {
					result.add(entry.getTableEntryDMK());
				}
			}
		}
		return result;
	}

	/** The field of the shown form, as its control hands it to the validation. */
	private EValueItem field(String dmk) {
		// The first matching value DTO is wrapped in a new EValueItem at the form's current zoom.
		for (ExpertDisplayInfoDTO.ItemDTO item : ctrl.getExpertDisplayInfoDTO().getItems()) {
			if (item instanceof ExpertDisplayInfoDTO.ValueItemDTO
				&& dmk.equals(((ExpertDisplayInfoDTO.ValueItemDTO) item).getDataModelKey())) {
				return new EValueItem((ExpertDisplayInfoDTO.ValueItemDTO) item, null, null, form().getZoom(), true);
			}
		}
		throw new AssertionError("no field " + dmk + " on " + ctrl.getFormAccessKey());
	}

	/** Leaving a cell of the Kinder table (the empty row or the first row) with a typed text. */
	private CellInput cell(boolean emptyRow, String column) {
		// The last table DTO of the form is used. The row is chosen by its empty-row flag and the
		// column by a key suffix; the dot keeps "Name" from matching a key that ends in "Vorname".
		ExpertDisplayInfoDTO.TableDTO table = null;
		for (ExpertDisplayInfoDTO.ItemDTO item : ctrl.getExpertDisplayInfoDTO().getItems()) {
			if (item instanceof ExpertDisplayInfoDTO.TableDTO) {
				table = (ExpertDisplayInfoDTO.TableDTO) item;
			}
		}
		assertNotNull(table);
		for (ExpertDisplayInfoDTO.TableDTO.RowDTO row : table.getInputRows()) {
			if (row.isEmptyRow() == emptyRow) {
				for (int i = 0; i < table.getAllColumns().size(); i++) {
					if (((ExpertDisplayInfoDTO.TableDTO.ValueCellDTO) row.getValues().get(i)).getDataModelKey()
						.endsWith("." + column)) {
						ExpertDisplayInfoDTO.TableDTO.ValueCellDTO valueCell = (ExpertDisplayInfoDTO.TableDTO.ValueCellDTO) row
							.getValues().get(i);
						ExpertDisplayInfoDTO.TableDTO.ColumnDTO col = table.getAllColumns().get(i);
						// The lambda captures the cell, row and column, and each call validates
						// the typed text as leaving the cell does, then flushes.
						return text -> {
							new ValidateAction().execute(text, valueCell, row, col);
							TaxmeTestSupport.flush();
						};
					}
				}
			}
		}
		throw new AssertionError("no cell " + column);
	}

	/** Text typed into a cell and the cell left. */
	private interface CellInput {
		void run(String text);
	}

	/**
	 * The casts require expert mode, where the content part is an ExpertContentPart holding the
	 * form.
	 */
	private ExpertFormDataPart form() {
		return (ExpertFormDataPart) ((ExpertContentPart) ctrl.getApp().getCompositeManager().getContentPart()).getContent();
	}

	/** The control of the field on the form, found by its bounds. */
	private Control control(String dmk) {
		EValueItem item = field(dmk);
		// The first child whose bounds equal the item's bounds is taken as its control.
		for (Control child : form().getChildren()) {
			if (child.getBounds().equals(item.getBounds())) {
				return child;
			}
		}
		throw new AssertionError("no control " + dmk);
	}

	/**
	 * Sends a synthetic left-button event at the given point, with the given modifier mask,
	 * straight to the control's listeners, without any real input.
	 */
	private static void mouse(Control control, int type, int x, int y, int stateMask) {
		Event ev = new Event();
		ev.x = x;
		ev.y = y;
		ev.button = 1;
		ev.stateMask = stateMask;
		control.notifyListeners(type, ev);
	}

	/**
	 * Collects texts depth-first: the contents of Text and Label widgets, and every cell of each
	 * Table row column by column; other composites are searched further.
	 */
	private static List<String> texts(Composite parent) {
		List<String> result = new java.util.ArrayList<>();
		for (Control child : parent.getChildren()) {
			if (child instanceof Text) {
				result.add(((Text) child).getText());
			} else if (child instanceof Label) {
				result.add(((Label) child).getText());
			} else if (child instanceof Table) {
				for (TableItem row : ((Table) child).getItems()) {
					for (int i = 0; i < ((Table) child).getColumnCount(); i++) {
						result.add(row.getText(i));
					}
				}
			} else if (child instanceof Composite) {
				result.addAll(texts((Composite) child));
			}
		}
		return result;
	}
}
