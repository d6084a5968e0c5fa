/*
 * Exercises the wizard through the objects a user touches; before each test a new declaration is
 * opened, and afterward it is closed again. Tests read the shown page from the controller's
 * WizardDisplayInfoDTO, enter values by calling WValueItem.update on a field DTO, press buttons by
 * finding them by translated text in the content composite and firing a selection event, and check
 * the results in the session's data model. Navigation goes through the tree viewer of the
 * navigation part, reached by reflection. After most UI steps TaxmeTestSupport.flush is called
 * before anything is read back.
 */
package ch.fendenix.tax.common.presentation.cd.wizard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.fendenix.tax.common.presentation.cd.Messages;
import ch.fendenix.tax.common.presentation.cd.TaxmeController;
import ch.fendenix.tax.common.presentation.cd.TaxmeTestSupport;
import ch.fendenix.tax.common.presentation.cd.action.ButtonRecalculateAction;
import ch.fendenix.tax.common.presentation.cd.action.ButtonValorSearchAction;
import ch.fendenix.tax.common.presentation.cd.action.menu.FileStartAction;
import ch.fendenix.tax.common.presentation.cd.items.wizard.WValueItem;
import ch.fendenix.tax.common.presentation.cd.util.ButtonCommands;
import ch.fendenix.tax.common.presentation.cd.util.MessageControlMapper;
import ch.fendenix.tax.common.transfer.dto.MessageItemDTO;
import ch.fendenix.tax.common.transfer.dto.WizardDisplayInfoDTO;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The wizard jobs as the user runs them: a new declaration from the welcome link, navigation in the tree, values
 * entered in the fields, table entries, the form buttons and the messages.
 */
class WizardJobsTest {

	/**
	 * Set anew before each test; all helpers read the current page and data model through it.
	 */
	private TaxmeController ctrl;

	@BeforeEach
	void newDeclaration() {
		ctrl = TaxmeTestSupport.start();
		new FileStartAction().run();
		TaxmeTestSupport.flush();
	}

	@AfterEach
	void closeDeclaration() {
		// drop the changes, so closing asks nothing
		ctrl.getTmoCdSession().logout();
		ctrl.closeFile();
		TaxmeTestSupport.flush();
	}

	@Test
	void newDeclarationShowsTheFirstPageWithDefaultsAndComputedValues() {
		assertTrue(ctrl.isDeclarationOpen());
		assertEquals("Personalien", ctrl.getDataModelKey());
		assertEquals("1", value("Person.Zivilstand"));
		// the combo shows its first option when nothing is chosen: the model must hold that value
		assertEquals("ZH", value("Person.Kanton"));
		// compareTo instead of equals, because BigDecimal.equals also compares scale, so 0.00
		// would not equal ZERO.
		assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) value("Einkommen.Total")));
		List<String> nav = new ArrayList<>();
		for (WizardDisplayInfoDTO.NavigationsItemDTO item : ctrl.getWizardDisplayInfoDTO().getNavigationDTO().getChildren()) {
			nav.add(item.getKey());
		}
		// Only the top-level keys are collected; child pages such as Personalien.Kinder are not
		// part of this list.
		assertEquals(List.of("Personalien", "Einkommen", "Liegenschaften"), nav);
	}

	@Test
	void newMessagesStopTheFirstLeaveAndTheMessageLeadsToItsField() throws Exception {
		select("Einkommen");
		assertEquals("Personalien", ctrl.getDataModelKey());
		MessageItemDTO missing = field("Person.Name").getMessages().iterator().next();
		// The missing name yields a message of type 3, and the mapper returns the control that
		// displays it.
		assertEquals(3, missing.getType());
		Control control = MessageControlMapper.getInstance().get(missing);
		assertNotNull(control, "the message leads to the name field");
		assertTrue(control.setFocus());

		select("Personalien.Kinder");
		assertEquals("Personalien", ctrl.getDataModelKey(), "a greyed page refuses");
		// The second try at Einkommen is accepted, so only the first attempt to leave while there
		// are new messages is stopped.
		select("Einkommen");
		assertEquals("Einkommen", ctrl.getDataModelKey());
	}

	@Test
	void badInputTurnsRedKeepingTheTypedTextAndGoodInputIsStored() {
		// 31.13.2000 has month 13 and cannot be read as a date; a fresh WValueItem is built on the
		// current field DTO for each update.
		new WValueItem(field("Person.Geburtsdatum"), false).update("31.13.2000");
		TaxmeTestSupport.flush();
		WizardDisplayInfoDTO.ItemItemDTO date = field("Person.Geburtsdatum");
		// The field reports state 4 with the error.format.date message, while the model value
		// stays null.
		assertEquals(4, date.getState());
		assertEquals("error.format.date", date.getMessages().iterator().next().getKey());
		assertTrue(texts(content()).contains("31.13.2000"), "the typed text stays in the red field");
		assertNull(value("Person.Geburtsdatum"));

		// 1.2.1980 is read day first, giving 1 February 1980, and the field shows it again with a
		// two-digit day and month.
		new WValueItem(field("Person.Geburtsdatum"), false).update("1.2.1980");
		TaxmeTestSupport.flush();
		assertEquals(LocalDate.of(1980, 2, 1), value("Person.Geburtsdatum"));
		assertTrue(texts(content()).contains("01.02.1980"));
	}

	@Test
	void tableEntriesAreKeptWithOkAndDroppedWithCancelAndTheFormButtonsWork() {
		// Binds the valor search and recalculate actions to their command paths before the pages
		// with those buttons are shown.
		ButtonCommands.register("/valor.search.cmd", new ButtonValorSearchAction(), false);
		ButtonCommands.register("/recalc.cmd", new ButtonRecalculateAction(), false);
		ctrl.setDataModelKey("Liegenschaften");
		TaxmeTestSupport.flush();

		// Add opens the new row as its own page with index 1; OK goes back to the list, and the
		// total then includes the 500000.
		press("label.button.add");
		assertEquals("Liegenschaften.Objekt[1]", ctrl.getDataModelKey());
		new WValueItem(field("Liegenschaften.Objekt[1].Valor"), false).update("1000003");
		new WValueItem(field("Liegenschaften.Objekt[1].Wert"), false).update("500000");
		press("label.button.ok");
		assertEquals("Liegenschaften", ctrl.getDataModelKey());
		assertEquals(0, new BigDecimal(500000).compareTo((BigDecimal) value("Liegenschaften.Total")));

		// A second row gets index 2; Cancel goes back without keeping what was typed in it.
		press("label.button.add");
		assertEquals("Liegenschaften.Objekt[2]", ctrl.getDataModelKey());
		new WValueItem(field("Liegenschaften.Objekt[2].Bezeichnung"), false).update("Verworfen");
		press("label.button.cancel");
		assertEquals("Liegenschaften", ctrl.getDataModelKey());
		assertNull(value("Liegenschaften.Objekt[2].Bezeichnung"));

		// The valor search fills in the name of row 1 from the valor 1000003 entered above.
		press("btn.valor.search");
		assertEquals("Stockwerkeigentum Beispielstrasse 1", value("Liegenschaften.Objekt[1].Bezeichnung"));

		ctrl.setDataModelKey("Einkommen");
		TaxmeTestSupport.flush();
		new WValueItem(field("Einkommen.Lohn"), false).update("1000");
		// With Lohn the only income entered, the total after recalculating equals it.
		press("btn.recalc");
		assertEquals(0, new BigDecimal(1000).compareTo((BigDecimal) value("Einkommen.Total")));
	}

	@Test
	void aReadOnlyTableOffersOnlyTheVisualizeButtonWhichOpensTheSelectedRow() {
		// HatKinder is set to true first so that the Kinder page can be opened.
		new WValueItem(field("Person.HatKinder"), false).update("true");
		ctrl.setDataModelKey("Personalien.Kinder");
		TaxmeTestSupport.flush();
		press("label.button.add");
		new WValueItem(field("Kinder.Kind[1].Name"), false).update("Anna");
		press("label.button.ok");
		assertEquals("Personalien.Kinder", ctrl.getDataModelKey(), "OK goes back to the page that edits the rows");
		ctrl.setDataModelKey("Personalien");
		TaxmeTestSupport.flush();

		// The button helper also skips disabled and hidden buttons, so null means no usable add
		// button on this page.
		assertNull(button(content(), Messages.translate("label.button.add")), "the children are only listed");
		Table children = control(content(), Table.class);
		// Setting the selection in code sends no SWT event, so the selection event is fired by
		// hand for the page to notice the chosen row.
		children.setSelection(0);
		children.notifyListeners(SWT.Selection, new Event());
		press("label.button.visualize");
		assertEquals("Kinder.Kind[1]", ctrl.getDataModelKey());
	}

	/**
	 * Returns null for keys missing from the data model, so an unset field can be asserted as
	 * null.
	 */
	private Object value(String dmk) {
		return ctrl.getTmoCdSession().getDataModel().containsKey(dmk)
				? ctrl.getTmoCdSession().getDataModel().get(dmk).getValue() : null;
	}

	/** Selects a node of the navigation tree, as a click does. */
	private void select(String key) throws Exception {
		// treeViewer is private and is read by reflection; renaming that field in
		// WizardNavigationPart breaks this helper.
		WizardNavigationPart nav = (WizardNavigationPart) ctrl.getApp().getCompositeManager().getNavigationPart();
		Field field = WizardNavigationPart.class.getDeclaredField("treeViewer");
		field.setAccessible(true);
		TreeViewer viewer = (TreeViewer) field.get(nav);
		viewer.setSelection(new StructuredSelection(find(ctrl.getWizardDisplayInfoDTO().getNavigationDTO().getChildren(), key)));
		TaxmeTestSupport.flush();
	}

	/**
	 * Depth-first search that checks each node before its children; leaves may have null children.
	 * Returns the first match, or null if no node has the key.
	 */
	private static WizardDisplayInfoDTO.NavigationsItemDTO find(List<WizardDisplayInfoDTO.NavigationsItemDTO> items, String key) {
		for (WizardDisplayInfoDTO.NavigationsItemDTO item : items) {
			if (item.getKey().equals(key)) {
				return item;
			}
			WizardDisplayInfoDTO.NavigationsItemDTO child = item.getChildren() == null ? null : find(item.getChildren(), key);
			if (child != null) {
				return child;
			}
		}
		return null;
	}

	/** The field of the shown page. */
	private WizardDisplayInfoDTO.ItemItemDTO field(String dmk) {
		// Breadth-first walk over a copy of the form items that grows while it is read by index:
		// sections append their rows and rows their columns, so nested fields are reached without
		// recursion. Ends in an AssertionError when the key is not on the shown page.
		List<WizardDisplayInfoDTO.AbstractItemDTO> all = new ArrayList<>(ctrl.getWizardDisplayInfoDTO().getFormItemDTO().getChildren());
		for (int i = 0; i < all.size(); i++) {
			WizardDisplayInfoDTO.AbstractItemDTO item = all.get(i);
			if (item instanceof WizardDisplayInfoDTO.SectionItemDTO) {
				all.addAll(((WizardDisplayInfoDTO.SectionItemDTO) item).getRows());
			} else if (item instanceof WizardDisplayInfoDTO.RowItemDTO) {
				all.addAll(((WizardDisplayInfoDTO.RowItemDTO) item).getCols());
			} else if (item instanceof WizardDisplayInfoDTO.ItemItemDTO
				&& dmk.equals(((WizardDisplayInfoDTO.ItemItemDTO) item).getDataModelKey())) {
				return (WizardDisplayInfoDTO.ItemItemDTO) item;
			}
		}
		throw new AssertionError("no field " + dmk + " on " + ctrl.getDataModelKey());
	}

	private Composite content() {
		return ctrl.getApp().getCompositeManager().getContentPart();
	}

	/** Clicks the enabled button of the content with the text of the key. */
	private void press(String key) {
		Button button = button(content(), Messages.translate(key));
		assertNotNull(button, "no button " + key);
		button.notifyListeners(SWT.Selection, null);
		TaxmeTestSupport.flush();
	}

	/**
	 * Depth-first search for the first button with exactly this text that is enabled and visible;
	 * disabled or hidden matches are passed over, so a greyed button counts as absent.
	 */
	private static Button button(Composite parent, String text) {
		for (Control child : parent.getChildren()) {
			if (child instanceof Button && text.equals(((Button) child).getText()) && child.isEnabled() && child.isVisible()) {
				return (Button) child;
			}
			if (child instanceof Composite) {
				Button found = button((Composite) child, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * Depth-first search for the first control of the given type, checking each child before
	 * descending into it.
	 */
	private static <T extends Control> T control(Composite parent, Class<T> type) {
		for (Control child : parent.getChildren()) {
			if (type.isInstance(child)) {
				return type.cast(child);
			}
			T found = child instanceof Composite ? control((Composite) child, type) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * Collects the texts of all Text widgets below the parent in tree order; other controls are
	 * skipped.
	 */
	private static List<String> texts(Composite parent) {
		List<String> texts = new ArrayList<>();
		for (Control child : parent.getChildren()) {
			if (child instanceof Text) {
				texts.add(((Text) child).getText());
			} else if (child instanceof Composite) {
				texts.addAll(texts((Composite) child));
			}
		}
		return texts;
	}
}
